/*
 * Sends log entries as JSON to a remote server from background coroutines, through one
 * process-wide instance. getInstance builds that instance lazily, and construction at once sends
 * one test entry; each later log call sends one more. Every entry carries tag, level, message and
 * a millisecond timestamp, and is POSTed to the /logs path of baseUrl with one shared
 * OkHttpClient. Failures show up only in Logcat, so callers never get a result or an exception.
 */
package com.seldazo.util

import android.content.Context
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The constructor is private, so getInstance is the only way to get an instance; the context
 * parameter is not kept in any field.
 */
class NetworkLogger private constructor(context: Context) {
    companion object {
        private const val TAG = "NetworkLogger"

        /**
         * Volatile makes the write done inside the lock visible to threads that take the unlocked
         * first check in getInstance.
         */
        @Volatile
        private var instance: NetworkLogger? = null

        /**
         * Double-checked locking on the companion object: racing callers may both see null outside
         * the lock, but only the first one inside constructs, so init and its test send run once
         * per process.
         */
        fun getInstance(context: Context): NetworkLogger {
            return instance ?: synchronized(this) {
                instance ?: NetworkLogger(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * The log server's address is a setting, the system property seldazo.logServer, read on each
     * post; a device without it posts to the default address.
     */
    private val baseUrl: String
        get() = System.getProperty("seldazo.logServer") ?: "http://203.0.113.10:8082"
    /**
     * Built once per instance and shared by every send; connect, read and write each time out
     * after ten seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()
    
    /**
     * Runs inside the first getInstance call and logs baseUrl as the property reads at that
     * moment.
     */
    init {
        Log.d(TAG, "🌐 NetworkLogger初始化")
        Log.d(TAG, "🌐 基础URL: $baseUrl")
        
        // The coroutine is not tied to any lifecycle, so getInstance returns before the request is
        // made and the send carries on even after its caller is gone.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                Log.d(TAG, "🌐 准备发送初始化测试日志...")
                val json = JSONObject().apply {
                    put("tag", "NetworkLogger")
                    put("level", "INFO")
                    put("message", "NetworkLogger初始化成功")
                    put("timestamp", System.currentTimeMillis())
                }
                Log.d(TAG, "🌐 JSON内容: $json")
                
                val mediaType = "application/json; charset=utf-8".toMediaType()
                val body = json.toString().toRequestBody(mediaType)
                val url = "$baseUrl/logs"
                Log.d(TAG, "🌐 请求URL: $url")
                
                val request = Request.Builder()
                    .url(url)
                    .post(body)
                    .build()

                Log.d(TAG, "🌐 执行HTTP请求...")
                // execute blocks this IO-dispatcher thread until a response arrives or a timeout
                // fires.
                val response = client.newCall(request).execute()
                Log.d(TAG, "🌐 HTTP响应码: ${response.code}")
                Log.d(TAG, "🌐 HTTP响应消息: ${response.message}")
                Log.d(TAG, "🌐 HTTP响应成功: ${response.isSuccessful}")
                
                if (!response.isSuccessful) {
                    Log.e(TAG, "🌐 HTTP请求失败: ${response.code} ${response.message}")
                    // The body is read only on failure, and reading it consumes it.
                    val responseBody = response.body?.string()
                    Log.e(TAG, "🌐 响应内容: $responseBody")
                }
                response.close()
            } catch (e: Exception) {
                Log.e(TAG, "🌐 初始化测试日志发送失败", e)
                Log.e(TAG, "🌐 异常类型: ${e.javaClass.name}")
                Log.e(TAG, "🌐 异常消息: ${e.message}")
                Log.e(TAG, "🌐 异常堆栈: ${e.stackTraceToString()}")
            }
        }
    }

    /**
     * Each call launches its own coroutine, so entries can reach the server in a different order
     * from the calls. The timestamp is taken when the coroutine runs, not when log was called.
     */
    fun log(tag: String, level: String, message: String) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val json = JSONObject().apply {
                    put("tag", tag)
                    put("level", level)
                    put("message", message)
                    put("timestamp", System.currentTimeMillis())
                }

                val mediaType = "application/json; charset=utf-8".toMediaType()
                val body = json.toString().toRequestBody(mediaType)
                val request = Request.Builder()
                    .url("$baseUrl/logs")
                    .post(body)
                    .build()

                val response = client.newCall(request).execute()
                if (!response.isSuccessful) {
                    // Only the status code is logged; the response body is never read here.
                    Log.e(TAG, "日志发送失败: ${response.code}")
                } else {
                    Log.d(TAG, "日志发送成功: [$tag] $level $message")
                }
                response.close()
            } catch (e: Exception) {
                Log.e(TAG, "日志发送异常", e)
            }
        }
    }
}
