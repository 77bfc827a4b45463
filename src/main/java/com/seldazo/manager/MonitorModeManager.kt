/*
 * Shares the screen over a WebSocket as a sender, or shows frames from other devices as a
 * receiver. startStreaming turns the capture grant into a MediaProjection, starts a NetworkMonitor
 * on a background thread and connects. It then mirrors the screen into an ImageReader, whose
 * images are throttled, cropped, JPEG-encoded and sent on a capture HandlerThread. startReceiving
 * only connects, and incoming frame messages go to the page through BridgeInvoker. Both modes
 * share the client, the monitoring flag, the start time and the frame count; stopStreaming tears
 * down either mode and ends in stopReceiving.
 */
package com.seldazo.manager

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.HandlerThread
import android.util.Base64
import android.util.Log
import com.seldazo.bridge.BridgeInvoker
import com.seldazo.util.NetworkMonitor
import com.seldazo.util.SecureWebSocketClient
import java.io.ByteArrayOutputStream
import java.net.URI
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/**
 * 监控模式管理器
 * 发送端：录制屏幕，把每帧编码成 JPEG 经 WebSocket 发往推流服务器
 * 接收端：从推流服务器接收其他设备发来的帧，交给 H5 显示
 *
 * 帧消息为 JSON：{"type":"frame","image":<JPEG 的 Base64>,"width":..,"height":..,"timestamp":..}
 */
class MonitorModeManager(
    private val context: Context,
    private val bridgeInvoker: BridgeInvoker
) {
    private val tag = "MonitorModeManager"

    private var webSocketClient: SecureWebSocketClient? = null
    private var mediaProjection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var imageReader: ImageReader? = null
    private var captureThread: HandlerThread? = null
    private var networkMonitor: NetworkMonitor? = null

    /**
     * These are atomics because the page's getters and the socket or capture callbacks can touch
     * them from different threads. lastFrameTime is only used on the capture thread.
     */
    private val monitoring = AtomicBoolean(false)
    private val frameCount = AtomicInteger(0)
    private var startTime = 0L
    private var lastFrameTime = 0L

    /**
     * 开始推流（发送端）
     */
    fun startStreaming(resultCode: Int, data: Intent, serverUrl: String) {
        val projectionManager = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        val projection = projectionManager.getMediaProjection(resultCode, data)
        // A refused or invalid grant reports an error before any thread, reader or connection is
        // created.
        if (projection == null) {
            bridgeInvoker.sendMonitorError("无法获取屏幕录制权限")
            return
        }
        mediaProjection = projection

        // 网络检测会阻塞，放到后台线程
        val monitor = NetworkMonitor(context)
        // The monitor is assigned before its thread starts, so frame code finds it at once while
        // startMonitoring may still be running.
        networkMonitor = monitor
        Thread({ monitor.startMonitoring() }, "NetworkMonitor").start()

        connect(serverUrl)
        beginSession()

        // Image callbacks and the projection's stop callback run on this thread, which keeps JPEG
        // encoding off the main thread.
        val thread = HandlerThread("ScreenCapture").apply { start() }
        captureThread = thread
        val handler = Handler(thread.looper)
        val metrics = context.resources.displayMetrics
        val width = metrics.widthPixels
        val height = metrics.heightPixels

        // RGBA_8888 gives four bytes per pixel, and with two buffers acquireLatestImage can skip
        // stale images.
        val reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
        imageReader = reader
        reader.setOnImageAvailableListener({ onImageAvailable(it) }, handler)

        // When the system ends the projection, stopStreaming tears down capture and closes the
        // socket as well.
        projection.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() {
                Log.d(tag, "屏幕录制已结束")
                stopStreaming()
            }
        }, handler)
        virtualDisplay = projection.createVirtualDisplay(
            "SeldaZoMonitor", width, height, metrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.surface, null, handler
        )
        Log.d(tag, "开始推流: ${width}x$height -> $serverUrl")
    }

    /**
     * 开始接收（接收端）
     */
    fun startReceiving(serverUrl: String) {
        connect(serverUrl)
        beginSession()
        Log.d(tag, "开始接收: $serverUrl")
    }

    fun isMonitoring(): Boolean = monitoring.get()

    fun getDuration(): Long = if (monitoring.get()) System.currentTimeMillis() - startTime else 0L

    fun getFrameCount(): Int = frameCount.get()

    /**
     * This also ends receiver mode: each null field is skipped and stopReceiving always runs,
     * which is why release only calls this method.
     */
    fun stopStreaming() {
        virtualDisplay?.release()
        virtualDisplay = null
        imageReader?.close()
        imageReader = null
        mediaProjection?.stop()
        mediaProjection = null
        captureThread?.quitSafely()
        captureThread = null
        networkMonitor?.let {
            // 后台线程可能尚未注册回调
            try {
                it.stopMonitoring()
            } catch (e: IllegalArgumentException) {
                Log.w(tag, "网络监听未注册")
            }
        }
        networkMonitor = null
        stopReceiving()
    }

    fun stopReceiving() {
        monitoring.set(false)
        webSocketClient?.close()
        webSocketClient = null
    }

    fun release() {
        stopStreaming()
    }

    /**
     * 把一帧编码为 JPEG，连同宽高发往推流服务器
     */
    internal fun sendFrame(frame: Bitmap) {
        // Returns without sending or counting until the socket is open. Receiver mode has no
        // network monitor, so it never sends.
        val client = webSocketClient ?: return
        val monitor = networkMonitor ?: return
        if (!client.isOpen) return
        val quality = monitor.getRecommendedVideoQuality()
        val output = ByteArrayOutputStream()
        frame.compress(Bitmap.CompressFormat.JPEG, quality, output)
        val message = JSONObject().apply {
            put("type", "frame")
            put("image", Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP))
            put("width", frame.width)
            put("height", frame.height)
            put("timestamp", System.currentTimeMillis())
        }
        client.send(message.toString())
        // frameCount counts sent frames here and received ones in onFrameMessage.
        frameCount.incrementAndGet()
    }

    private fun onImageAvailable(reader: ImageReader) {
        // The result is null when no new image is ready. Every early return below still closes the
        // image in finally.
        val image = reader.acquireLatestImage() ?: return
        try {
            // 按网络推荐的帧率限流
            val frameRate = networkMonitor?.getRecommendedFrameRate() ?: return
            val now = System.currentTimeMillis()
            if (now - lastFrameTime < 1000L / frameRate) return
            lastFrameTime = now

            val plane = image.planes[0]
            // Rows may be padded. A rowStride of 4352 with pixelStride 4 gives 1088 pixels per
            // row, so a 1088-wide bitmap takes the buffer and is then cropped to image.width, such
            // as 1080.
            val rowPixels = plane.rowStride / plane.pixelStride
            val padded = Bitmap.createBitmap(rowPixels, image.height, Bitmap.Config.ARGB_8888)
            padded.copyPixelsFromBuffer(plane.buffer)
            sendFrame(Bitmap.createBitmap(padded, 0, 0, image.width, image.height))
        } catch (e: Exception) {
            Log.e(tag, "处理屏幕帧失败", e)
        } finally {
            image.close()
        }
    }

    private fun beginSession() {
        startTime = System.currentTimeMillis()
        frameCount.set(0)
        monitoring.set(true)
    }

    private fun connect(serverUrl: String) {
        // Socket events become page messages: open and close report the connected state, and
        // errors report their message or, lacking one, their class name.
        val client = SecureWebSocketClient(URI(serverUrl), object : SecureWebSocketClient.WebSocketCallback {
            override fun onOpen() {
                bridgeInvoker.sendMonitorConnected(true)
            }

            override fun onMessage(message: String) {
                onFrameMessage(message)
            }

            override fun onClose(code: Int, reason: String) {
                bridgeInvoker.sendMonitorConnected(false)
            }

            override fun onError(error: Exception) {
                bridgeInvoker.sendMonitorError(error.message ?: error.javaClass.simpleName)
            }
        })
        if (serverUrl.startsWith("wss://")) {
            client.setSSLSocketFactory()
        }
        webSocketClient = client
        client.connect()
    }

    /**
     * 接收端把收到的帧交给 H5；发送端不显示
     */
    private fun onFrameMessage(message: String) {
        // A held projection marks sender mode, so a sender neither shows nor counts incoming
        // frames.
        if (mediaProjection != null) return
        try {
            val json = JSONObject(message)
            if (json.optString("type") != "frame") return
            frameCount.incrementAndGet()
            bridgeInvoker.sendVideoFrame(json.getString("image"), json.optInt("width"), json.optInt("height"))
        } catch (e: Exception) {
            Log.e(tag, "无法解析帧消息", e)
        }
    }
}
