/*
 * Wraps the Java-WebSocket client so that each connection event is logged under one tag and then
 * passed to a caller-supplied WebSocketCallback as open, text message, close or error. The library
 * drives the four overrides, and the class keeps no state beyond the callback. setSSLSocketFactory
 * installs a TLS socket factory and a socket from it, so it belongs before connecting.
 */
package com.seldazo.util

import android.util.Log
import java.net.URI
import java.security.SecureRandom
import javax.net.ssl.SSLContext
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake

/**
 * 安全的WebSocket客户端包装类
 * 支持SSL/TLS加密连接
 */
class SecureWebSocketClient(
    serverUri: URI,
    private val callback: WebSocketCallback
) : WebSocketClient(serverUri) {

    companion object {
        private const val TAG = "SecureWebSocket"
    }

    /**
     * WebSocket回调接口
     */
    interface WebSocketCallback {
        fun onOpen()
        fun onMessage(message: String)
        fun onClose(code: Int, reason: String)
        fun onError(error: Exception)
    }

    /**
     * 连接打开时调用
     */
    override fun onOpen(handshake: ServerHandshake) {
        Log.d(TAG, "WebSocket connected")
        callback.onOpen()
    }

    /**
     * 收到消息时调用
     */
    override fun onMessage(message: String) {
        // Only the first 100 characters go to the log; the callback still receives the full
        // message.
        Log.d(TAG, "Message received: ${message.take(100)}")
        callback.onMessage(message)
    }

    /**
     * 连接关闭时调用
     */
    override fun onClose(code: Int, reason: String, remote: Boolean) {
        // The library's remote flag, which tells whether the peer began the close, is not passed
        // on to the callback.
        Log.d(TAG, "WebSocket closed: code=$code, reason=$reason")
        callback.onClose(code, reason)
    }

    /**
     * 发生错误时调用
     */
    override fun onError(ex: Exception) {
        Log.e(TAG, "WebSocket error", ex)
        callback.onError(ex)
    }

    /**
     * 配置SSL/TLS
     * 使用系统默认的证书校验
     */
    fun setSSLSocketFactory() {
        try {
            val sslContext = SSLContext.getInstance("TLS")
            // Null key and trust managers make the context use the platform defaults, so server
            // certificates are checked against the system trust store.
            sslContext.init(null, null, SecureRandom())

            val factory = sslContext.socketFactory
            setSocketFactory(factory)

            // 设置SSLSocket
            val socket = factory.createSocket()
            setSocket(socket)

            Log.d(TAG, "SSL configured successfully")
        } catch (e: Exception) {
            // Failures are only logged, not rethrown, so a caller cannot tell from this method
            // whether TLS was set up.
            Log.e(TAG, "Failed to configure SSL", e)
        }
    }

    /**
     * 重连
     */
    override fun reconnect() {
        // 调用父类重连方法
        super.reconnect()
    }

    /**
     * 关闭WebSocket
     */
    override fun closeBlocking() {
        super.closeBlocking()
    }
}
