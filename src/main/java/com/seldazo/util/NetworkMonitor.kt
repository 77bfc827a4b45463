/*
 * Tracks the device's connectivity and publishes a snapshot of network type, quality grade,
 * latency, estimated bandwidth and packet loss through a StateFlow. startMonitoring registers a
 * callback and takes one snapshot at once. After that, every availability, loss or capability
 * change rebuilds the snapshot through getCurrentNetworkStatus, until stopMonitoring unregisters
 * the same callback. A snapshot times one HTTP HEAD request for latency and maps the transport to
 * a fixed bandwidth figure. It grades quality from those two values and derives packet loss from
 * the previously published quality. The recommendation getters read only the last published
 * quality.
 */
package com.seldazo.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class NetworkMonitor(private val context: Context) {

    /**
     * latency is in milliseconds, with Int.MAX_VALUE meaning no network or a failed probe;
     * packetLoss is a fraction between 0.01 and 1.0.
     */
    data class NetworkStatus(
        val isConnected: Boolean,
        val type: NetworkType,
        val quality: NetworkQuality,
        val latency: Int,
        val packetLoss: Float,
        val bandwidth: Float
    )
    
    enum class NetworkType {
        NONE, WIFI, CELLULAR_2G, CELLULAR_3G, CELLULAR_4G, CELLULAR_5G, ETHERNET, UNKNOWN
    }
    
    enum class NetworkQuality {
        EXCELLENT, GOOD, FAIR, POOR
    }
    
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Starts as the disconnected, POOR snapshot, so collectors and the recommendation getters see
     * that state until a real snapshot is stored.
     */
    private val _networkStatus = MutableStateFlow(
        NetworkStatus(false, NetworkType.NONE, NetworkQuality.POOR, Int.MAX_VALUE, 1.0f, 0f)
    )
    val networkStatus: StateFlow<NetworkStatus> = _networkStatus
    
    /**
     * Every callback rebuilds the snapshot from activeNetwork, whichever network triggered it.
     * Each rebuild runs the blocking latency probe on the thread ConnectivityManager delivers
     * callbacks on.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            Log.d(TAG, "网络已连接")
            updateNetworkStatus()
        }
        
        // Losing a network that is not the active one still triggers a rebuild, which then reports
        // the remaining active network as connected.
        override fun onLost(network: Network) {
            super.onLost(network)
            Log.d(TAG, "网络已断开")
            updateNetworkStatus()
        }
        
        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities)
            updateNetworkStatus()
        }
    }
    
    /**
     * Android throws IllegalArgumentException if the same callback is registered twice, so a
     * second call needs stopMonitoring in between. The same exception comes from stopMonitoring if
     * the callback was never registered.
     */
    fun startMonitoring() {
        val networkRequest = NetworkRequest.Builder().build()
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
        // Runs the latency probe synchronously on the caller's thread.
        updateNetworkStatus() // 初始状态检查
        Log.d(TAG, "开始监听网络状态")
    }
    
    fun stopMonitoring() {
        connectivityManager.unregisterNetworkCallback(networkCallback)
        Log.d(TAG, "停止监听网络状态")
    }
    
    private fun updateNetworkStatus() {
        val status = getCurrentNetworkStatus()
        _networkStatus.value = status
    }
    
    /**
     * Computes a snapshot without publishing it. Packet loss comes from the stored quality, not
     * the one just computed: a move from GOOD to EXCELLENT still reports 0.03.
     */
    fun getCurrentNetworkStatus(): NetworkStatus {
        val network = connectivityManager.activeNetwork
        if (network == null) {
            return NetworkStatus(false, NetworkType.NONE, NetworkQuality.POOR, Int.MAX_VALUE, 1.0f, 0f)
        }
        
        val networkType = getNetworkType()
        val latency = measureLatency()
        val bandwidth = estimateBandwidth(networkType)
        val quality = calculateQuality(latency, bandwidth)
        val packetLoss = estimatePacketLoss()
        
        return NetworkStatus(
            isConnected = true,
            type = networkType,
            quality = quality,
            latency = latency,
            packetLoss = packetLoss,
            bandwidth = bandwidth
        )
    }
    
    /**
     * Wi-Fi is checked first, so a network with both Wi-Fi and cellular transports reports WIFI.
     * Cellular generation is inferred from the downstream estimate: 5000 kbps gives CELLULAR_4G
     * and 20000 gives CELLULAR_5G.
     */
    private fun getNetworkType(): NetworkType {
        val network = connectivityManager.activeNetwork ?: return NetworkType.NONE
        val networkCapabilities = connectivityManager.getNetworkCapabilities(network) ?: return NetworkType.UNKNOWN
        
        return when {
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkType.ETHERNET
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 
                when (networkCapabilities.linkDownstreamBandwidthKbps) {
                    in 0..100 -> NetworkType.CELLULAR_2G
                    in 101..1000 -> NetworkType.CELLULAR_3G
                    in 1001..10000 -> NetworkType.CELLULAR_4G
                    else -> NetworkType.CELLULAR_5G
                }
            else -> NetworkType.UNKNOWN
        }
    }
    
    /**
     * Times the whole HEAD round trip in milliseconds. Any IOException, including a timeout,
     * yields Int.MAX_VALUE, which always grades POOR.
     */
    private fun measureLatency(): Int {
        return try {
            val startTime = System.currentTimeMillis()
            val url = URL(TEST_URL)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "HEAD"
            connection.connectTimeout = PING_TIMEOUT
            connection.readTimeout = PING_TIMEOUT
            // Reading responseCode forces the request to run, and any HTTP status counts as a
            // completed probe.
            try { connection.responseCode } finally { connection.disconnect() }
            
            val endTime = System.currentTimeMillis()
            (endTime - startTime).toInt()
        } catch (e: IOException) {
            Int.MAX_VALUE
        }
    }
    
    /**
     * These figures are fixed per type, not measured; NONE and UNKNOWN give 0.
     */
    private fun estimateBandwidth(networkType: NetworkType): Float {
        // 根据网络类型估算带宽
        return when (networkType) {
            NetworkType.WIFI -> 50f
            NetworkType.ETHERNET -> 100f
            NetworkType.CELLULAR_5G -> 100f
            NetworkType.CELLULAR_4G -> 20f
            NetworkType.CELLULAR_3G -> 5f
            NetworkType.CELLULAR_2G -> 0.3f
            else -> 0f
        }
    }
    
    /**
     * Examples: Wi-Fi (50) at 80 ms fails the 50 ms limit and grades GOOD. 3G (5) at 150 ms grades
     * FAIR. 2G (0.3) is always POOR.
     */
    private fun calculateQuality(latency: Int, bandwidth: Float): NetworkQuality {
        return when {
            bandwidth > 10 && latency < 50 -> NetworkQuality.EXCELLENT
            bandwidth >= 3 && latency <= 100 -> NetworkQuality.GOOD
            bandwidth >= 1 && latency <= 200 -> NetworkQuality.FAIR
            else -> NetworkQuality.POOR
        }
    }
    
    private fun estimatePacketLoss(): Float {
        // 根据当前网络质量估算
        return when (_networkStatus.value.quality) {
            NetworkQuality.EXCELLENT -> 0.01f
            NetworkQuality.GOOD -> 0.03f
            NetworkQuality.FAIR -> 0.08f
            NetworkQuality.POOR -> 0.15f
        }
    }
    
    /**
     * Before the first snapshot is stored, the initial POOR state yields 30.
     */
    fun getRecommendedVideoQuality(): Int {
        // 根据网络状况推荐视频质量
        return when (_networkStatus.value.quality) {
            NetworkQuality.EXCELLENT -> 85
            NetworkQuality.GOOD -> 70
            NetworkQuality.FAIR -> 50
            NetworkQuality.POOR -> 30
        }
    }
    
    /**
     * EXCELLENT and GOOD share 30, so only FAIR and POOR lower the rate.
     */
    fun getRecommendedFrameRate(): Int {
        // 根据网络状况推荐帧率
        return when (_networkStatus.value.quality) {
            NetworkQuality.EXCELLENT -> 30
            NetworkQuality.GOOD -> 30
            NetworkQuality.FAIR -> 20
            NetworkQuality.POOR -> 15
        }
    }
    
    companion object {
        private const val TAG = "NetworkMonitor"
        private const val TEST_URL = "https://www.baidu.com"
        /**
         * In milliseconds, applied separately to connect and read, so one probe can take about six
         * seconds.
         */
        private const val PING_TIMEOUT = 3000 // 3秒
    }
}
