/*
 * Tests monitor mode against a stub stream server run as a separate process, whose output lines
 * such as client connected and client left track connections. The receiver test has another device
 * send a frame and checks what the page gets and the frame count. The sender test grants screen
 * capture with a projection binder built in the test, then hands bitmaps straight to sendFrame and
 * checks what a viewer receives. The last test refuses capture and expects a monitor error.
 */
package com.seldazo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.display.DisplayManager
import android.media.projection.IMediaProjection
import android.net.ConnectivityManager
import android.os.Binder
import android.os.Bundle
import android.util.Base64
import com.seldazo.manager.MonitorModeManager
import java.lang.reflect.Proxy
import java.net.URI
import java.util.Collections
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MonitorTest {

    /** Another device on the stream server. */
    private class Device(port: Int) : WebSocketClient(URI("ws://127.0.0.1:$port")) {
        /**
         * The list is synchronized because the WebSocket client's own thread appends while the
         * test thread reads.
         */
        val received: MutableList<String> = Collections.synchronizedList(mutableListOf())
        override fun onOpen(handshake: ServerHandshake) {}
        override fun onMessage(message: String) { received.add(message) }
        override fun onClose(code: Int, reason: String, remote: Boolean) {}
        override fun onError(ex: Exception) {}
    }

    private fun streamServer() = StubProcess("StreamServer.java", System.getProperty("stub.classpath"))

    /** The screen-capture grant: an Intent carrying an IMediaProjection binder. */
    private fun projectionGrant(): Intent {
        val binder = Binder()
        // asBinder returns the binder the proxy is attached to, boolean and int methods give false
        // and 0, and every other method gives null, so the platform can wrap it as a
        // MediaProjection.
        val projection = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, method, _ ->
            when {
                method.name == "asBinder" -> binder
                method.returnType == Boolean::class.javaPrimitiveType -> false
                method.returnType == Int::class.javaPrimitiveType -> 0
                else -> null
            }
        } as IMediaProjection
        // With the interface attached, queryLocalInterface on this binder returns the proxy
        // directly, so no call crosses a process.
        binder.attachInterface(projection, IMediaProjection::class.java.name)
        return Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder) })
    }

    @Test
    fun receiverShowsEachFrameAnotherDeviceSendsAndCountsIt() = streamServer().use { server ->
        val app = AppHarness()
        val receiver = """{"mode": "receiver", "serverUrl": "ws://127.0.0.1:${server.port}"}"""
        app.bridge.startMonitor(receiver)
        server.awaitLine { it.startsWith("client connected") }
        // Starting again without stopMonitor releases the first connection
        app.bridge.startMonitor(receiver)
        // The replaced first connection shows up as the server's first client left line.
        server.awaitLine { it.startsWith("client left") }
        val device = Device(server.port).apply { connectBlocking() }
        // Three connections in all: the app's two and the device's one.
        server.awaitLine { server.lines.count { line -> line.startsWith("client connected") } == 3 }

        device.send("""{"type": "frame", "image": "QUJD", "width": 2, "height": 1, "timestamp": 1}""")
        val frame = app.await("video_frame")
        // The Base64 text reaches the page unchanged, behind a JPEG data URL prefix.
        assertEquals("data:image/jpeg;base64,QUJD", frame.getString("image"))
        assertEquals(2, frame.getInt("width"))
        val state = JSONObject(app.bridge.getMonitorState())
        assertTrue(state.getBoolean("isMonitoring"))
        // Only the device's frame is counted, since a receiver sends nothing.
        assertEquals(1, state.getInt("frameCount"))

        app.bridge.stopMonitor()
        // Two client left lines: one for the replaced connection and one for the connection
        // stopMonitor closes.
        server.awaitLine { server.lines.count { line -> line.startsWith("client left") } == 2 }
        assertFalse(JSONObject(app.bridge.getMonitorState()).getBoolean("isMonitoring"))
        device.close()
    }

    @Test
    fun senderAsksForScreenCaptureThenSendsEncodedFramesWithTheirSize() = streamServer().use { server ->
        val app = AppHarness()
        // Only loopback is reachable here: no network for NetworkMonitor's latency check
        shadowOf(app.activity.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
        // The viewer joins before streaming starts, so it is connected before any frame is sent.
        val viewer = Device(server.port).apply { connectBlocking() }

        app.bridge.startMonitor("""{"mode": "sender", "serverUrl": "ws://127.0.0.1:${server.port}"}""")
        val request = shadowOf(app.activity).nextStartedActivityForResult
        // Sender mode first asks for screen capture, using the request code that MainActivity
        // forwards to the bridge.
        assertEquals(1001, request.requestCode)
        // The result travels through onActivityResult to the bridge; the display check below shows
        // that streaming began.
        shadowOf(app.activity).receiveResult(request.intent, Activity.RESULT_OK, projectionGrant())
        val displays = app.activity.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        // SeldaZoMonitor is the name startStreaming gives its virtual display.
        assertTrue(displays.displays.any { it.name == "SeldaZoMonitor" })

        // The capture renders nothing here, so a frame is handed to the encoder as the capture would
        val manager = app.bridge.privateField("monitorModeManager") as MonitorModeManager
        val screen = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
        val deadline = System.currentTimeMillis() + 10_000
        // sendFrame returns silently until the socket is open, so it is retried every 50 ms until
        // the viewer gets a frame or 10 s pass.
        while (viewer.received.isEmpty() && System.currentTimeMillis() < deadline) {
            manager.sendFrame(screen)
            Thread.sleep(50)
        }
        val sent = JSONObject(viewer.received.first())
        assertEquals("frame", sent.getString("type"))
        assertEquals(64, sent.getInt("width"))
        assertEquals(48, sent.getInt("height"))
        assertTrue(Base64.decode(sent.getString("image"), Base64.DEFAULT).isNotEmpty())
        // At least one, since several sends may succeed before the first one arrives.
        assertTrue(JSONObject(app.bridge.getMonitorState()).getInt("frameCount") >= 1)
        app.bridge.stopMonitor()
        viewer.close()
    }

    @Test
    fun refusedScreenCaptureGivesThePageAMonitorError() {
        val app = AppHarness()
        app.bridge.startMonitor("""{"mode": "sender", "serverUrl": "ws://127.0.0.1:9"}""")
        val request = shadowOf(app.activity).nextStartedActivityForResult
        shadowOf(app.activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)

        assertEquals("屏幕录制权限被拒绝", app.await("monitor_error").getString("message"))
        // Monitoring never began, so the state still reports false.
        assertFalse(JSONObject(app.bridge.getMonitorState()).getBoolean("isMonitoring"))
    }
}
