// Stand-in for the monitor mode's stream server (stubs/): a WebSocket server on a loopback port
// that relays each message from one client to every other client.
// Usage: java -cp "$(cat target/stub-classpath.txt)" stubs/StreamServer.java PORT

import java.net.InetAddress;
import java.net.InetSocketAddress;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class StreamServer extends WebSocketServer {
    public StreamServer(int port) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        System.out.println("client connected: " + conn.getRemoteSocketAddress());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        System.out.println("client left: " + code);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        for (WebSocket other : getConnections()) {
            if (other != conn && other.isOpen()) {
                other.send(message);
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("error: " + ex);
    }

    @Override
    public void onStart() {
        System.out.println("stream server listening on 127.0.0.1:" + getPort());
    }

    public static void main(String[] args) {
        new StreamServer(Integer.parseInt(args[0])).start();
    }
}
