// Stand-in for the app's remote log server (stubs/): accepts POST /logs on a loopback port and
// prints each JSON record it receives, one a line.
// Usage: java stubs/LogServer.java PORT

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LogServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/logs", LogServer::handle);
        server.start();
        System.out.println("log server listening on 127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 405;
        if ("POST".equals(exchange.getRequestMethod())) {
            try (InputStream body = exchange.getRequestBody()) {
                String record = new String(body.readAllBytes(), StandardCharsets.UTF_8);
                synchronized (System.out) {
                    System.out.println(record.replace('\n', ' '));
                }
            }
            status = 200;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
