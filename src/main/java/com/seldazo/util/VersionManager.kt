/*
 * VersionManager checks for app updates: it issues an HTTP GET on a background thread, parses the
 * JSON reply into VersionInfo, and reports through VersionCheckCallback. It also compares dotted
 * version strings and decides whether an update is needed from version codes alone. The simulated
 * check builds the same JSON locally after a delay and parses it through the same field mapping.
 */
package com.seldazo.util

import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * 版本管理工具类
 * 负责检查更新、版本比较等功能
 */
class VersionManager(private val context: Context) {
    companion object {
        private const val TAG = "VersionManager"
        
        // 当前版本信息
        const val VERSION_NAME = "1.10.6"
        /**
         * VERSION_NAME is sent in the User-Agent header, and VERSION_CODE is the baseline that
         * needsUpdate compares against.
         */
        const val VERSION_CODE = 26
        
        // 版本检查API
        private const val VERSION_CHECK_API = "https://api.example.com/version"
    }
    
    /**
     * 版本检查回调接口
     */
    interface VersionCheckCallback {
        /**
         * Both methods run on the worker thread started by the check methods, not on the caller's
         * thread.
         */
        fun onSuccess(versionInfo: VersionInfo)
        fun onError(error: String)
    }
    
    /**
     * 版本信息类
     */
    data class VersionInfo(
        val versionName: String,
        val versionCode: Int,
        val downloadUrl: String?,
        val changelog: String?,
        val forceUpdate: Boolean
    )
    
    /**
     * 检查新版本
     * @param callback 检查结果回调
     */
    fun checkForUpdate(callback: VersionCheckCallback) {
        /**
         * Each call starts a new thread and returns at once, so the network work stays off the
         * calling thread.
         */
        Thread {
            try {
                val url = URL(VERSION_CHECK_API)
                val connection = url.openConnection() as HttpURLConnection
                connection.apply {
                    requestMethod = "GET"
                    // Connect and read each time out after 10000 ms, which is 10 seconds.
                    connectTimeout = 10000
                    readTimeout = 10000
                    setRequestProperty("User-Agent", "SeldaZo/$VERSION_NAME")
                }
                
                // Reading responseCode sends the request, and only 200 counts as success, so codes
                // such as 304 or 404 go to onError.
                val responseCode = connection.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(response)
                    
                    // The opt getters return defaults for missing or mistyped keys instead of
                    // throwing, so version_code becomes 0 and force_update becomes false when
                    // absent.
                    val versionInfo = VersionInfo(
                        versionName = json.optString("version_name"),
                        versionCode = json.optInt("version_code"),
                        downloadUrl = json.optString("download_url"),
                        changelog = json.optString("changelog"),
                        forceUpdate = json.optBoolean("force_update", false)
                    )
                    
                    callback.onSuccess(versionInfo)
                } else {
                    callback.onError("服务器响应错误: $responseCode")
                }
                connection.disconnect()
            } catch (e: Exception) {
                Log.e(TAG, "检查更新失败", e)
                // Any exception, such as a timeout, an I/O failure or malformed JSON, is logged
                // and then passed on with its message.
                callback.onError("网络错误: ${e.message}")
            }
        }.start()
    }
    
    /**
     * 获取当前版本信息
     */
    fun getCurrentVersion(): VersionInfo {
        // This describes the running build, so there is no download URL or changelog.
        return VersionInfo(
            versionName = VERSION_NAME,
            versionCode = VERSION_CODE,
            downloadUrl = null,
            changelog = null,
            forceUpdate = false
        )
    }
    
    /**
     * 比较版本号
     * @param version1 版本号1
     * @param version2 版本号2
     * @return 1表示version1>version2, -1表示version1<version2, 0表示相等
     */
    fun compareVersions(version1: String, version2: String): Int {
        val v1Parts = version1.split(".")
        val v2Parts = version2.split(".")
        
        val maxLength = maxOf(v1Parts.size, v2Parts.size)
        
        for (i in 0 until maxLength) {
            // Missing or non-numeric segments count as 0, so "1.0" equals "1". Comparing "1.10.6"
            // with "1.9" reaches index 1, where 10 > 9, and returns 1.
            val v1Part = v1Parts.getOrNull(i)?.toIntOrNull() ?: 0
            val v2Part = v2Parts.getOrNull(i)?.toIntOrNull() ?: 0
            
            when {
                v1Part > v2Part -> return 1
                v1Part < v2Part -> return -1
            }
        }
        
        return 0
    }
    
    /**
     * 检查是否需要更新
     */
    fun needsUpdate(serverVersion: VersionInfo): Boolean {
        // Only version codes are compared, and version names are ignored. A server code of 27
        // returns true, while 26 returns false.
        return serverVersion.versionCode > VERSION_CODE
    }
    
    /**
     * 模拟版本检查
     */
    fun checkForUpdateSimulated(callback: VersionCheckCallback) {
        // This uses the same threading as the real check, with a 1000 ms sleep standing in for
        // network delay.
        Thread {
            try {
                // 模拟网络延迟
                Thread.sleep(1000)
                
                val mockJson = JSONObject().apply {
                    put("version_name", "1.1.0")
                    put("version_code", 2)
                    put("download_url", "https://example.com/download")
                    put("changelog", "- 优化性能\n- 修复已知问题\n- 新增功能")
                    put("force_update", false)
                }
                
                // The locally built JSON goes through the same opt mapping as the network path.
                val versionInfo = VersionInfo(
                    versionName = mockJson.optString("version_name"),
                    versionCode = mockJson.optInt("version_code"),
                    downloadUrl = mockJson.optString("download_url"),
                    changelog = mockJson.optString("changelog"),
                    forceUpdate = mockJson.optBoolean("force_update", false)
                )
                
                callback.onSuccess(versionInfo)
            } catch (e: Exception) {
                Log.e(TAG, "模拟检查更新失败", e)
                callback.onError("模拟错误: ${e.message}")
            }
        }.start()
    }
}
