/*
 * Exposes native features to the H5 page in the WebView through @JavascriptInterface methods, and
 * sends results back in three ways: through BridgeInvoker, through the nullable callback
 * properties the host assigns, or through sendToH5, which evaluates a script on the WebView's
 * thread. Each JavaScript call parses its string or JSON arguments, maps them onto enums or model
 * objects, and delegates to the practice, reminder, replay, TTS, theme, version or monitor
 * managers. Database and repository reads run in coroutines on the main dispatcher and reach the
 * page asynchronously, not as return values. Screen capture spans two calls: requestScreenCapture
 * stores a callback and starts the system prompt, and the host must forward the activity result to
 * handleScreenCaptureResult.
 */
package com.seldazo.bridge

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.projection.MediaProjectionManager
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.seldazo.data.AppDatabase
import com.seldazo.data.ScriptRepository
import com.seldazo.manager.MonitorModeManager
import com.seldazo.manager.PracticeManager
import com.seldazo.manager.ReminderManager
import com.seldazo.manager.ReplayManager
import com.seldazo.manager.TTSEngine
import com.seldazo.models.PracticeScenario
import com.seldazo.models.ReminderRule
import com.seldazo.models.ReminderType
import com.seldazo.models.Script
import com.seldazo.models.SpeechPriority
import com.seldazo.util.LanguageManager
import com.seldazo.util.ThemeManager
import com.seldazo.util.VersionManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * JavaScript桥接接口
 * 负责处理来自H5页面的调用和向H5页面返回数据
 */
class JsBridge(
    private val context: Context,
    private val webView: WebView,
    private val practiceManager: PracticeManager,
    private val reminderManager: ReminderManager,
    private val replayManager: ReplayManager,
    private val ttsEngine: TTSEngine
) {
    
    /**
     * Log tag shared by every Log call in this class.
     */
    private val tag = "JsBridge"
    
    // BridgeInvoker实例，用于统一JS调用
    private val bridgeInvoker = BridgeInvoker(webView)
    
    // 版本管理器
    private val versionManager = VersionManager(context)
    
    // 主题管理器
    private val themeManager = ThemeManager

    // 话术仓库
    private val scriptRepository by lazy { ScriptRepository(context) }

    // 监控模式管理器
    private var monitorModeManager: MonitorModeManager? = null
    
    // 屏幕录制请求码
    private val SCREEN_CAPTURE_REQUEST_CODE = 1001
    
    // 屏幕录制回调
    private var screenCaptureCallback: ((Int, Intent?) -> Unit)? = null
    
    // 回调接口
    var onPracticeEmotion: ((String) -> Unit)? = null
    var onPracticeAudioStats: ((String) -> Unit)? = null
    var onPracticeScripts: ((String) -> Unit)? = null
    var onPracticeReport: ((String) -> Unit)? = null
    
    // 相机预览回调
    var onShowCameraPreview: (() -> Unit)? = null
    var onHideCameraPreview: (() -> Unit)? = null
    
    var onReminder: ((String) -> Unit)? = null
    var onReminderStatus: ((String) -> Unit)? = null
    
    var onLiveRecord: ((String) -> Unit)? = null
    var onMonitorState: ((String) -> Unit)? = null
    var onVideoFrame: ((String) -> Unit)? = null

    // ── 监控模式回调 ─────────────────────────────────────────
    var onMonitorConnected: ((String) -> Unit)? = null
    var onMonitorError: ((String) -> Unit)? = null

    // ── 复盘模式回调 ─────────────────────────────────────────
    var onReplayState: ((String) -> Unit)? = null
    var onReplayReport: ((String) -> Unit)? = null
    var onReplayError: ((String) -> Unit)? = null
    var onLiveRecords: ((String) -> Unit)? = null
    
    /**
     * Theme and language state is initialised once per bridge, before any page call, so
     * openSettings and the theme getters read initialised values.
     */
    init {
        // 初始化主题管理器
        themeManager.init(context)
        LanguageManager.init(context)
    }
    
    // ========== JavaScript调用的方法 ==========
    
    @JavascriptInterface
    fun startPractice(scenarioType: String) {
        // Matching is exact and case-sensitive, so "opening" or an empty string falls back to FREE
        // rather than failing.
        val type = when (scenarioType) {
            "OPENING" -> PracticeScenario.OPENING
            "INTERACTION" -> PracticeScenario.INTERACTION
            "FREE" -> PracticeScenario.FREE
            "PRODUCT_INTRO" -> PracticeScenario.PRODUCT_INTRO
            "CLOSING" -> PracticeScenario.CLOSING
            else -> PracticeScenario.FREE
        }
        practiceManager.startPractice(type)
    }
    
    @JavascriptInterface
    fun endPractice() {
        Log.d(tag, "JavaScript调用endPractice")
        practiceManager.endPractice()
    }
    
    @JavascriptInterface
    fun showCameraPreview() {
        Log.d(tag, "JavaScript调用showCameraPreview")
        onShowCameraPreview?.invoke()
    }
    
    @JavascriptInterface
    fun hideCameraPreview() {
        Log.d(tag, "JavaScript调用hideCameraPreview")
        onHideCameraPreview?.invoke()
    }
    
    @JavascriptInterface
    fun setCameraPreviewTransparent(isTransparent: Boolean) {
        Log.d(tag, "JavaScript调用setCameraPreviewTransparent: $isTransparent")
        // 透明时露出下层的相机预览
        webView.post {
            webView.setBackgroundColor(if (isTransparent) Color.TRANSPARENT else Color.WHITE)
        }
    }
    
    @JavascriptInterface
    fun speakScript(content: String) {
        ttsEngine.speak(content, SpeechPriority.NORMAL)
    }
    
    @JavascriptInterface
    fun startReminder(rulesJson: String) {
        try {
            // A malformed array, or a rule missing type, title or content, throws. No partial list
            // reaches startReminder, and the page gets one error through sendError. interval
            // defaults to 30 and enabled to true when absent.
            val rulesArray = JSONArray(rulesJson)
            val rules = mutableListOf<ReminderRule>()
            
            for (i in 0 until rulesArray.length()) {
                val ruleObj = rulesArray.getJSONObject(i)
                rules.add(ReminderRule(
                    type = ruleObj.getString("type"),
                    title = ruleObj.getString("title"),
                    content = ruleObj.getString("content"),
                    interval = ruleObj.optInt("interval", 30),
                    enabled = ruleObj.optBoolean("enabled", true)
                ))
            }
            
            reminderManager.startReminder(rules)
        } catch (e: Exception) {
            e.printStackTrace()
            bridgeInvoker.sendError("启动提醒失败: ${e.message}")
        }
    }
    
    @JavascriptInterface
    fun stopReminder() {
        reminderManager.stopReminder()
    }
    
    @JavascriptInterface
    fun triggerReminder(type: String) {
        // Same exact-match fallback as startPractice: any unrecognised type string triggers a
        // PERIODIC reminder.
        val reminderType = when (type) {
            "PERIODIC" -> ReminderType.PERIODIC
            "INTERACTION" -> ReminderType.INTERACTION
            "LINK" -> ReminderType.LINK
            "PRICE" -> ReminderType.PRICE
            "CUSTOM" -> ReminderType.CUSTOM
            else -> ReminderType.PERIODIC
        }
        reminderManager.triggerManualReminder(reminderType)
    }
    
    @JavascriptInterface
    fun useScript(scriptJson: String) {
        try {
            val scriptObj = JSONObject(scriptJson)
            // Only content is spoken. id defaults to 0 and tags to "", but a missing content or
            // category throws and is reported through sendError.
            val script = Script(
                id = scriptObj.optInt("id", 0),
                content = scriptObj.getString("content"),
                category = scriptObj.getString("category"),
                tags = scriptObj.optString("tags", "")
            )
            
            ttsEngine.speak(script.content, SpeechPriority.NORMAL)
        } catch (e: Exception) {
            e.printStackTrace()
            bridgeInvoker.sendError("使用话术失败: ${e.message}")
        }
    }
    
    @JavascriptInterface
    fun openScriptLibrary() {
        // Default scripts are seeded before the read, so the list read afterwards includes
        // whatever the seeding inserted. Stored entities are copied field by field into Script
        // models before sending, and failures are only logged, so the page gets no reply.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                scriptRepository.initDefaultScripts()
                val scripts = scriptRepository.getAllScripts().map {
                    Script(it.id, it.content, it.category, it.tags, it.createdAt, it.updatedAt)
                }
                bridgeInvoker.sendPracticeScripts(scripts)
            } catch (e: Exception) {
                Log.e(tag, "打开话术库失败", e)
            }
        }
    }
    
    @JavascriptInterface
    fun openSettings() {
        // Reuses getThemeMode and getAccentColor, so the settings message carries the same formats
        // as those getters: a lowercase mode name and a hex code.
        val settingsJson = JSONObject().apply {
            put("type", "settings")
            put("themeMode", getThemeMode())
            put("accentColor", getAccentColor())
            put("language", LanguageManager.currentLanguageCode)
            put("versionName", versionManager.getCurrentVersion().versionName)
            put("timestamp", System.currentTimeMillis())
        }
        sendToH5(settingsJson.toString())
    }
    
    @JavascriptInterface
    fun openStatistics() {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // Aggregate queries that return null, for example when no records exist, are sent
                // as 0 or 0.0. A failure is only logged and nothing is sent.
                val database = AppDatabase.getInstance(context)
                val liveRecordDao = database.liveRecordDao()
                val practiceSessionDao = database.practiceSessionDao()
                val statisticsJson = JSONObject().apply {
                    put("type", "statistics")
                    put("liveCount", liveRecordDao.getRecordCount())
                    put("totalDuration", liveRecordDao.getTotalDuration() ?: 0L)
                    put("avgReminderCount", liveRecordDao.getAverageReminderCount() ?: 0.0)
                    put("practiceCount", practiceSessionDao.getSessionCount())
                    put("avgPracticeScore", practiceSessionDao.getAverageScore() ?: 0.0)
                    put("timestamp", System.currentTimeMillis())
                }
                sendToH5(statisticsJson.toString())
            } catch (e: Exception) {
                Log.e(tag, "获取统计数据失败", e)
            }
        }
    }
    
    @JavascriptInterface
    fun endLive() {
        // Ending a live session here only stops reminders.
        reminderManager.stopReminder()
    }
    
    @JavascriptInterface
    fun mute(isMuted: Boolean) {
        ttsEngine.mute(isMuted)
    }
    
    @JavascriptInterface
    fun getAppVersion(): String {
        // If the package lookup throws, the page receives "1.0.0" instead of an error.
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionName
        } catch (e: Exception) {
            "1.0.0"
        }
    }
    
    @JavascriptInterface
    fun saveData(key: String, value: String) {
        // saveData and getData share the private "seldazo" preferences file. apply updates the
        // in-memory copy at once, so an immediate getData sees the new value. A missing key
        // returns null.
        val sharedPref = context.getSharedPreferences("seldazo", Context.MODE_PRIVATE)
        sharedPref.edit().putString(key, value).apply()
    }

    @JavascriptInterface
    fun getData(key: String): String? {
        val sharedPref = context.getSharedPreferences("seldazo", Context.MODE_PRIVATE)
        return sharedPref.getString(key, null)
    }
    
    // ========== 监控模式方法 ==========

    @JavascriptInterface
    fun startMonitor(params: String) {
        try {
            // Both fields are optional. Any mode other than exactly "sender" takes the receiving
            // branch.
            val json = JSONObject(params)
            val serverUrl = json.optString("serverUrl", "ws://localhost:8080/stream")
            val mode = json.optString("mode", "sender")

            Log.d(tag, "开始监控: mode=$mode, serverUrl=$serverUrl")

            // The previous manager is released before a new one is made, so repeated starts never
            // leave two managers streaming or receiving.
            monitorModeManager?.release()
            monitorModeManager = MonitorModeManager(context, bridgeInvoker)

            if (mode == "sender") {
                // 发送模式：需要屏幕录制
                requestScreenCapture { resultCode, data ->
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        monitorModeManager?.startStreaming(resultCode, data, serverUrl)
                        onMonitorConnected?.invoke("""{"connected": true}""")
                    } else {
                        onMonitorError?.invoke("""{"message": "屏幕录制权限被拒绝"}""")
                    }
                }
            } else {
                // 接收模式
                monitorModeManager?.startReceiving(serverUrl)
                // In receiving mode, connected is reported as soon as startReceiving returns, with
                // no permission step.
                onMonitorConnected?.invoke("""{"connected": true}""")
            }

        } catch (e: Exception) {
            Log.e(tag, "开始监控失败", e)
            // JSONObject.quote escapes quotes and newlines in the exception text. A null message
            // becomes the quoted string "null".
            onMonitorError?.invoke("""{"message": ${JSONObject.quote("${e.message}")}}""")
        }
    }

    @JavascriptInterface
    fun stopMonitor() {
        try {
            Log.d(tag, "停止监控")
            monitorModeManager?.release()
            monitorModeManager = null
            // Reports disconnected even when no manager existed.
            onMonitorConnected?.invoke("""{"connected": false}""")
        } catch (e: Exception) {
            Log.e(tag, "停止监控失败", e)
        }
    }

    @JavascriptInterface
    fun getMonitorState(): String {
        // With no manager, the state reads as not monitoring, duration 0 and frame count 0.
        // Latency is always sent as 0.
        val isMonitoring = monitorModeManager?.isMonitoring() ?: false
        val duration = monitorModeManager?.getDuration() ?: 0L
        val frameCount = monitorModeManager?.getFrameCount() ?: 0

        return """{
            "isMonitoring": $isMonitoring,
            "duration": $duration,
            "latency": 0,
            "frameCount": $frameCount,
            "timestamp": ${System.currentTimeMillis()}
        }"""
    }

    /**
     * 请求屏幕录制权限
     */
    fun requestScreenCapture(callback: (Int, Intent?) -> Unit) {
        // Only one pending callback is held, and a second request replaces the first. If the
        // context is not an Activity, no prompt starts and the callback stays stored.
        screenCaptureCallback = callback
        val mediaProjectionManager = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        val intent = mediaProjectionManager.createScreenCaptureIntent()
        (context as? Activity)?.startActivityForResult(intent, SCREEN_CAPTURE_REQUEST_CODE)
    }

    /**
     * 处理屏幕录制结果
     */
    fun handleScreenCaptureResult(resultCode: Int, data: Intent?) {
        // The request code is not checked here, so the host must forward only screen-capture
        // results. The callback is cleared after it runs, so a repeated result does nothing.
        screenCaptureCallback?.invoke(resultCode, data)
        screenCaptureCallback = null
    }
    
    // ========== 复盘模式方法 ==========
    
    @JavascriptInterface
    fun getLiveRecords() {
        // The outer try covers only launching the coroutine. Errors from getLiveRecords are caught
        // inside it and sent to onReplayError.
        try {
            // 使用协程处理异步操作
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    val records = replayManager.getLiveRecords()
                    bridgeInvoker.sendLiveRecords(records)
                } catch (e: Exception) {
                    Log.e(tag, "获取直播记录失败", e)
                    onReplayError?.invoke("""{"message": ${JSONObject.quote("${e.message}")}}""")
                }
            }
        } catch (e: Exception) {
            Log.e(tag, "获取直播记录失败", e)
            onReplayError?.invoke("""{"message": ${JSONObject.quote("${e.message}")}}""")
        }
    }

    @JavascriptInterface
    fun startAnalysis(recordId: String) {
        try {
            // Non-numeric ids such as "12a" give null; they are reported as invalid and never
            // reach the replay manager.
            val id = recordId.toLongOrNull()
            if (id == null) {
                onReplayError?.invoke("""{"message": "无效的记录ID"}""")
                return
            }

            Log.d(tag, "开始复盘分析: recordId=$id")
            replayManager.startAnalysis(id)
        } catch (e: Exception) {
            Log.e(tag, "开始复盘失败", e)
            onReplayError?.invoke("""{"message": ${JSONObject.quote("${e.message}")}}""")
        }
    }

    @JavascriptInterface
    fun stopAnalysis() {
        try {
            Log.d(tag, "停止复盘分析")
            // Errors while stopping are only logged.
            replayManager.stopAnalysis()
        } catch (e: Exception) {
            Log.e(tag, "停止复盘失败", e)
        }
    }
    
    // ========== 版本更新方法 ==========

    @JavascriptInterface
    fun getCurrentVersion(): String {
        // Returned synchronously as a JSON string, so the page can read it without waiting for a
        // message.
        val currentVersion = versionManager.getCurrentVersion()
        return """{
            "versionName": "${currentVersion.versionName}",
            "versionCode": ${currentVersion.versionCode},
            "timestamp": ${System.currentTimeMillis()}
        }"""
    }
    
    @JavascriptInterface
    fun checkUpdate() {
        try {
            Log.d(tag, "检查更新")
            // Exactly one of the two callbacks sends a message: version_check on success,
            // version_check_error on failure. needsUpdate compares the fetched info with the
            // installed version. A null changelog is sent as "".
            versionManager.checkForUpdateSimulated(object : VersionManager.VersionCheckCallback {
                override fun onSuccess(versionInfo: VersionManager.VersionInfo) {
                    val hasUpdate = versionManager.needsUpdate(versionInfo)
                    val resultJson = """{
                        "type": "version_check",
                        "hasUpdate": $hasUpdate,
                        "versionName": ${JSONObject.quote(versionInfo.versionName)},
                        "versionCode": ${versionInfo.versionCode},
                        "downloadUrl": ${JSONObject.quote("${versionInfo.downloadUrl}")},
                        "changelog": ${JSONObject.quote(versionInfo.changelog ?: "")},
                        "forceUpdate": ${versionInfo.forceUpdate},
                        "timestamp": ${System.currentTimeMillis()}
                    }"""
                    sendToH5(resultJson)
                }
                
                override fun onError(error: String) {
                    val errorJson = """{
                        "type": "version_check_error",
                        "message": ${JSONObject.quote(error)},
                        "timestamp": ${System.currentTimeMillis()}
                    }"""
                    sendToH5(errorJson)
                }
            })
        } catch (e: Exception) {
            Log.e(tag, "检查更新失败", e)
        }
    }
    
    // ========== 主题和强调色方法 ==========

    @JavascriptInterface
    fun setThemeMode(mode: String) {
        try {
            // Unknown strings, including uppercase ones, select AUTO.
            val themeMode = when (mode) {
                "auto" -> ThemeManager.ThemeMode.AUTO
                "light" -> ThemeManager.ThemeMode.LIGHT
                "dark" -> ThemeManager.ThemeMode.DARK
                else -> ThemeManager.ThemeMode.AUTO
            }
            themeManager.setThemeMode(context, themeMode)
            Log.d(tag, "主题模式已设置为: $mode")
        } catch (e: Exception) {
            Log.e(tag, "设置主题模式失败", e)
        }
    }

    @JavascriptInterface
    fun getThemeMode(): String {
        // Returns the lowercase enum name, for example DARK gives "dark", which is the form
        // setThemeMode accepts.
        return themeManager.getThemeMode().name.lowercase()
    }

    @JavascriptInterface
    fun setAccentColor(color: String) {
        try {
            // Only these exact lowercase hex strings match. An uppercase form of the same code, or
            // any other value, selects BLUE.
            val accentColor = when (color) {
                "#3b82f6" -> ThemeManager.AccentColor.BLUE
                "#8b5cf6" -> ThemeManager.AccentColor.PURPLE
                "#10b981" -> ThemeManager.AccentColor.GREEN
                "#f97316" -> ThemeManager.AccentColor.ORANGE
                "#ec4899" -> ThemeManager.AccentColor.PINK
                "#14b8a6" -> ThemeManager.AccentColor.TEAL
                "#ef4444" -> ThemeManager.AccentColor.RED
                else -> ThemeManager.AccentColor.BLUE
            }
            themeManager.setAccentColor(context, accentColor)
            Log.d(tag, "强调色已设置为: $color")
        } catch (e: Exception) {
            Log.e(tag, "设置强调色失败", e)
        }
    }

    @JavascriptInterface
    fun getAccentColor(): String {
        // Returns the hex code, the same form setAccentColor takes, so the page can round-trip the
        // value.
        return themeManager.getAccentColor().hexCode
    }

    @JavascriptInterface
    fun getAvailableThemes(): String {
        val themes = themeManager.getThemeModes()
        val themeArray = JSONArray()

        themes.forEach { theme ->
            val themeObj = JSONObject()
            themeObj.put("name", theme.displayName)
            themeObj.put("value", theme.name.lowercase())
            // The when covers every ThemeMode, so adding a mode will not compile until an icon is
            // added here.
            themeObj.put("icon", when (theme) {
                ThemeManager.ThemeMode.LIGHT -> "☀️"
                ThemeManager.ThemeMode.DARK -> "🌙"
                ThemeManager.ThemeMode.AUTO -> "🔄"
            })
            themeArray.put(themeObj)
        }

        return themeArray.toString()
    }

    @JavascriptInterface
    fun getAvailableAccents(): String {
        val accents = themeManager.getAccentColors()
        val accentArray = JSONArray()

        accents.forEach { accent ->
            val accentObj = JSONObject()
            accentObj.put("name", accent.displayName)
            accentObj.put("value", accent.hexCode)
            // Label comes from the enum name with underscores turned into spaces, for example a
            // name like DEEP_BLUE becomes "DEEP BLUE".
            accentObj.put("label", accent.name.replace("_", " "))
            accentArray.put(accentObj)
        }

        return accentArray.toString()
    }

    @JavascriptInterface
    fun toggleTheme() {
        // Flips the theme through ThemeManager, which receives the context.
        themeManager.toggleTheme(context)
    }
    
    // ========== 向H5发送数据的方法 ==========
    
    fun sendToH5(message: String) {
        // evaluateJavascript must run on the WebView's thread, and sendToH5 is called from
        // interface and callback threads, so it is posted. The optional call ?.() means a page
        // without onNativeMessage simply ignores the message. The page receives a string and must
        // parse the JSON itself.
        webView.post {
            // 以转义后的字符串字面量传入，避免换行和引号破坏脚本
            webView.evaluateJavascript("window.AndroidBridge.onNativeMessage?.(${JSONObject.quote(message)})", null)
        }
    }
    
    // ========== 日志读取方法 ==========
    
    /**
     * 读取最近的应用日志
     * 供JavaScript调用以读取logcat日志
     */
    @JavascriptInterface
    fun readLogcat(lines: Int = 200): String {
        return try {
            // -d dumps the buffer and exits, and -t keeps only the last N lines. The default of
            // 200 applies only to Kotlin callers, so JavaScript must pass a count.
            val process = Runtime.getRuntime().exec("logcat -d -t $lines")
            val logs = StringBuilder()
            val filterTags = listOf("NetworkLogger", "MainActivity", "CameraManager", "PracticeManager", "AudioManager")
            
            process.inputStream.bufferedReader(Charsets.UTF_8).useLines { lineSequence ->
                lineSequence.forEach { line ->
                    if (filterTags.any { tag -> line.contains(tag) }) {
                        logs.append(line).append("\n")
                    }
                }
            }
            
            // Keeps the first 50000 characters, so with very long output the newest lines are the
            // ones dropped.
            logs.toString().take(50000) // 限制输出大小
        } catch (e: Exception) {
            Log.e(tag, "读取logcat失败", e)
            "读取logcat失败: ${e.message}"
        }
    }
    
    /**
     * 清除logcat日志
     */
    @JavascriptInterface
    fun clearLogcat(): String {
        return try {
            // waitFor blocks the calling thread until the clear finishes, so the success text is
            // returned only after logcat exits.
            val process = Runtime.getRuntime().exec("logcat -c")
            process.waitFor()
            process.destroy()
            "日志已清除"
        } catch (e: Exception) {
            Log.e(tag, "清除logcat失败", e)
            "清除logcat失败: ${e.message}"
        }
    }

    /**
     * 清除所有回调和监听器
     */
    fun release() {
        // Callback properties are nulled so the host's closures are no longer referenced by the
        // bridge.
        onPracticeEmotion = null
        onPracticeAudioStats = null
        onPracticeScripts = null
        onPracticeReport = null
        onReminder = null
        onReminderStatus = null
        onLiveRecord = null
        onMonitorState = null
        onVideoFrame = null
        onMonitorConnected = null
        onMonitorError = null
        onReplayState = null
        onReplayReport = null
        onReplayError = null
        onLiveRecords = null

        // 释放监控资源
        monitorModeManager?.stopStreaming()
        monitorModeManager?.stopReceiving()
        monitorModeManager = null
    }
}
