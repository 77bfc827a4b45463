/*
 * Turns native app events into JSON text messages and pushes them into a WebView page; the events
 * are practice scenarios and emotion scores, camera and monitor status, reminders, live records,
 * replay reports and errors. Each public send method builds one JSON object by hand in a Kotlin
 * raw string, tagged with a "type" field the page can dispatch on. Free text is quoted with
 * JSONObject.quote, while numbers and booleans are written bare. Every method hands its text to
 * sendToH5, the single exit point, which escapes it for a JavaScript template literal and posts it
 * to the UI thread. The WebView and the log tag are the only state shared across calls.
 */
package com.seldazo.bridge

import android.util.Log
import android.webkit.WebView
import com.seldazo.data.entities.LiveRecordEntity
import com.seldazo.models.Alert
import com.seldazo.models.EmotionResult
import com.seldazo.models.MonitorState
import com.seldazo.models.PracticeReport
import com.seldazo.models.PracticeScenario
import com.seldazo.models.ReplayReport
import com.seldazo.models.ReplayState
import com.seldazo.models.Script
import java.util.Locale
import org.json.JSONObject

/**
 * 桥接调用器
 * 负责向H5发送消息
 */
class BridgeInvoker(private val webView: WebView) {
    
    /**
     * Log tag shared by every debug and error line this class writes.
     */
    private val tag = "BridgeInvoker"
    
    /**
     * 发送练习场景信息到H5
     */
    fun sendPracticeScenario(scenario: PracticeScenario) {
        // JSONObject.quote adds the surrounding quotes and escapes quotes, backslashes and control
        // characters, so scenario text cannot break the JSON structure.
        val json = """
            {
                "type": "practice_scenario",
                "scenario": ${JSONObject.quote(scenario.scenarioName)},
                "description": ${JSONObject.quote(scenario.description)}
            }
        """.trimIndent()
        sendToH5(json)
    }
    
    /**
     * 发送练习情绪数据到H5
     */
    fun sendPracticeEmotion(emotionResult: EmotionResult) {
        // The emotion value is its toString placed inside plain quotes, while confidence is
        // written bare. The score scales confidence to a whole percentage; toInt truncates rather
        // than rounds, so a confidence of 0.876 gives 87.
        val json = """
            {
                "type": "practice_emotion",
                "emotion": "${emotionResult.emotion}",
                "confidence": ${emotionResult.confidence},
                "score": ${(emotionResult.confidence * 100).toInt()}
            }
        """.trimIndent()
        sendToH5(json)
    }

    /*发送摄像头启动错误到H5*/
    fun sendCameraError(error: String) {
        // The error text is quoted twice over: once as-is in "error", and once prefixed with a
        // readable Chinese lead-in in "message".
        val json = """
            {
                "type": "camera_error",
                "error": ${JSONObject.quote(error)},
                "message": ${JSONObject.quote("摄像头启动失败: $error")}
            }
        """.trimIndent()
        sendToH5(json)
    }

    /*发送摄像头状态到H5*/
    fun sendCameraFrameStatus(isActive: Boolean, isSimulation: Boolean = false) {
        // The combined case must be tested first, otherwise every active camera would map to
        // "running". Whenever isActive is false the status is "stopped", whatever isSimulation
        // says.
        val status = when {
            isActive && isSimulation -> "simulation"
            isActive -> "running"
            else -> "stopped"
        }
        Log.d(tag, "🎯 sendCameraFrameStatus被调用: isActive=$isActive, isSimulation=$isSimulation, status=$status")

        // Mirrors the status mapping case for case, so the "status" and "message" fields always
        // agree.
        val statusMessage = when {
            isActive && isSimulation -> "模拟模式运行中"
            isActive -> "摄像头运行中"
            else -> "摄像头未运行"
        }
        val json = """
            {
                "type": "camera_status",
                "active": $isActive,
                "status": "$status",
                "message": "$statusMessage"
            }
        """.trimIndent()
        Log.d(tag, "📤 准备发送JSON: $json")
        sendToH5(json)
        Log.d(tag, "✅ sendCameraFrameStatus完成")
    }

    /**
     * 发送练习音频统计到H5
     */
    fun sendPracticeAudioStats(volume: Int, speechRate: Int) {
        // Volume and speech rate are plain Ints, so they go into the JSON bare.
        val json = """
            {
                "type": "practice_audio_stats",
                "volume": $volume,
                "speechRate": $speechRate
            }
        """.trimIndent()
        sendToH5(json)
    }
    
    /**
     * 发送练习话术列表到H5
     */
    fun sendPracticeScripts(scripts: List<Script>) {
        // Each script becomes its own JSON object, and these objects are joined with commas. An
        // empty list therefore yields "scripts": [], and the id is written as a bare number.
        val scriptsJson = scripts.joinToString(",") { script ->
            """
                {
                    "id": ${script.id},
                    "content": ${JSONObject.quote(script.content)},
                    "category": ${JSONObject.quote(script.category)},
                    "tags": ${JSONObject.quote(script.tags)}
                }
            """.trimIndent()
        }
        val json = """
            {
                "type": "practice_scripts",
                "scripts": [$scriptsJson]
            }
        """.trimIndent()
        sendToH5(json)
    }
    
    /**
     * 发送练习报告到H5
     */
    fun sendPracticeReport(report: PracticeReport) {
        // Each recommendation string is written as a quoted JSON string.
        val recommendationsJson = report.recommendations.joinToString(",") { rec ->
            JSONObject.quote(rec)
        }
        // Each recommendation string is quoted on its own, so an empty recommendations list gives
        // an empty JSON array. Duration, speech rate, volume and score are written bare as
        // numbers.
        val json = """
            {
                "type": "practice_report",
                "scenario": ${JSONObject.quote(report.scenario.scenarioName)},
                "duration": ${report.duration},
                "avgEmotion": "${report.avgEmotion}",
                "avgSpeechRate": ${report.avgSpeechRate},
                "avgVolume": ${report.avgVolume},
                "overallScore": ${report.overallScore},
                "recommendations": [$recommendationsJson]
            }
        """.trimIndent()
        sendToH5(json)
    }
    
    /**
     * 发送提醒信息到H5
     */
    fun sendReminder(alert: Alert) {
        // Id, type and level use their toString inside plain quotes without escaping; only title
        // and message pass through JSONObject.quote.
        val json = """
            {
                "type": "reminder",
                "id": "${alert.id}",
                "alertType": "${alert.type}",
                "level": "${alert.level}",
                "title": ${JSONObject.quote(alert.title)},
                "message": ${JSONObject.quote(alert.message)},
                "timestamp": ${alert.timestamp}
            }
        """.trimIndent()
        sendToH5(json)
    }

    /**
     * 发送提醒状态到H5
     */
    fun sendReminderStatus(isReminding: Boolean) {
        // The timestamp is the sending time in epoch milliseconds, not the time the reminding
        // state changed.
        val json = """
            {
                "type": "reminder_status",
                "isReminding": $isReminding,
                "timestamp": ${System.currentTimeMillis()}
            }
        """.trimIndent()
        sendToH5(json)
    }
    
    /**
     * 发送直播记录到H5
     */
    fun sendLiveRecord(record: Map<String, Any>) {
        // Each entry is rendered as a quoted key with a typed value. Strings are quoted, Numbers
        // and Booleans are written bare, and anything else, such as a nested map or list, is
        // quoted as its toString text. For example, mapOf("id" to 5, "live" to true) becomes "id":
        // 5, "live": true. Entries keep the map's iteration order, and an empty map gives {}.
        val recordJson = record.map { (key, value) ->
            "${JSONObject.quote(key)}: ${when (value) {
                is String -> JSONObject.quote(value)
                is Number -> value
                is Boolean -> value
                else -> JSONObject.quote("$value")
            }}"
        }.joinToString(", ")
        
        val json = """
            {
                "type": "live_record",
                "record": {$recordJson}
            }
        """.trimIndent()
        sendToH5(json)
    }
    
    /**
     * 发送话术推荐到H5
     */
    fun sendScriptRecommendation(script: Script) {
        // Uses the same field layout as one element of sendPracticeScripts, but at the top level
        // of the message, next to "type".
        val json = """
            {
                "type": "script_recommendation",
                "id": ${script.id},
                "content": ${JSONObject.quote(script.content)},
                "category": ${JSONObject.quote(script.category)},
                "tags": ${JSONObject.quote(script.tags)}
            }
        """.trimIndent()
        sendToH5(json)
    }
    
    /**
     * 发送监控状态到H5
     */
    fun sendMonitorState(state: MonitorState) {
        // State fields go in bare, and a send-time timestamp is added.
        val json = """
            {
                "type": "monitor_state",
                "isMonitoring": ${state.isMonitoring},
                "duration": ${state.duration},
                "latency": ${state.latency},
                "timestamp": ${System.currentTimeMillis()}
            }
        """.trimIndent()
        sendToH5(json)
    }
    
    /**
     * 发送视频帧到H5
     */
    fun sendVideoFrame(base64Image: String, width: Int, height: Int) {
        // The image is wrapped as a JPEG data URL that the page can assign directly as an image
        // source. The standard base64 alphabet holds no quotes or backslashes, so the payload
        // needs no JSON escaping.
        val json = """
            {
                "type": "video_frame",
                "image": "data:image/jpeg;base64,$base64Image",
                "width": $width,
                "height": $height,
                "timestamp": ${System.currentTimeMillis()}
            }
        """.trimIndent()
        sendToH5(json)
    }
    
    /**
     * 发送连接状态到H5
     */
    fun sendMonitorConnected(connected: Boolean) {
        val json = """
            {
                "type": "monitor_connected",
                "connected": $connected,
                "timestamp": ${System.currentTimeMillis()}
            }
        """.trimIndent()
        sendToH5(json)
    }
    
    /**
     * 发送监控错误到H5
     */
    fun sendMonitorError(message: String) {
        val json = """
            {
                "type": "monitor_error",
                "message": ${JSONObject.quote(message)},
                "timestamp": ${System.currentTimeMillis()}
            }
        """.trimIndent()
        sendToH5(json)
    }
    
    /**
     * 发送回放状态到H5
     */
    fun sendReplayState(state: ReplayState) {
        val json = """
            {
                "type": "replay_state",
                "isAnalyzing": ${state.isAnalyzing},
                "progress": ${state.progress},
                "step": ${JSONObject.quote(state.step)},
                "timestamp": ${System.currentTimeMillis()}
            }
        """.trimIndent()
        sendToH5(json)
    }
    
    /**
     * 发送回放报告到H5
     */
    fun sendReplayReport(report: ReplayReport) {
        // Builds the inner body of the distribution object. Each key's toString sits in plain
        // quotes and each value is written bare, so an empty distribution gives {}.
        val emotionDistJson = report.analysis.emotion.emotionDistribution.map { (k, v) ->
            "\"$k\": ${v}"
        }.joinToString(", ")
        
        // Each recommendation becomes an object; its type and level are written via toString,
        // while title, description and action are escaped.
        val recommendationsJson = report.recommendations.joinToString(",") { rec ->
            """
                {
                    "type": "${rec.type}",
                    "level": "${rec.level}",
                    "title": ${JSONObject.quote(rec.title)},
                    "description": ${JSONObject.quote(rec.description)},
                    "action": ${JSONObject.quote(rec.action)}
                }
            """.trimIndent()
        }
        
        // The date field is written bare. hasComparison only reports whether a comparison exists;
        // the comparison itself is not sent.
        val json = """
            {
                "type": "replay_report",
                "id": "${report.id}",
                "liveRecordId": ${report.liveRecordId},
                "date": ${report.date},
                "duration": ${report.duration},
                "title": ${JSONObject.quote(report.title)},
                "overallScore": ${report.overallScore},
                "emotion": {
                    "avgEmotion": "${report.analysis.emotion.avgEmotion}",
                    "distribution": {$emotionDistJson}
                },
                "speech": {
                    "avgSpeechRate": ${report.analysis.speech.avgSpeechRate},
                    "avgVolume": ${report.analysis.speech.avgVolume}
                },
                "interaction": {
                    "viewerCount": ${report.analysis.interaction.viewerCount},
                    "interactionCount": ${report.analysis.interaction.interactionCount},
                    "interactionRate": ${String.format(Locale.US, "%.2f", report.analysis.interaction.interactionRate)}
                },
                "recommendations": [$recommendationsJson],
                "hasComparison": ${report.comparison != null},
                "timestamp": ${System.currentTimeMillis()}
            }
        """.trimIndent()
        sendToH5(json)
    }
    
    /**
     * 发送回放错误到H5
     */
    fun sendReplayError(message: String) {
        val json = """
            {
                "type": "replay_error",
                "message": ${JSONObject.quote(message)},
                "timestamp": ${System.currentTimeMillis()}
            }
        """.trimIndent()
        sendToH5(json)
    }
    
    /**
     * 发送直播记录列表到H5
     */
    fun sendLiveRecords(records: List<LiveRecordEntity>) {
        // Each record maps to an object. The page-facing "date" field takes its value from
        // startTime.
        val recordsJson = records.joinToString(",") { record ->
            """
                {
                    "id": ${record.id},
                    "title": ${JSONObject.quote(record.title)},
                    "date": ${record.startTime},
                    "duration": ${record.duration},
                    "viewerCount": ${record.viewerCount},
                    "interactionCount": ${record.interactionCount},
                    "avgSpeechRate": ${record.avgSpeechRate},
                    "avgVolume": ${record.avgVolume}
                }
            """.trimIndent()
        }
        // Count repeats the list size so the page need not measure the array; an empty list gives
        // "records": [] and count 0.
        val json = """
            {
                "type": "live_records",
                "records": [$recordsJson],
                "count": ${records.size},
                "timestamp": ${System.currentTimeMillis()}
            }
        """.trimIndent()
        sendToH5(json)
    }
    
    /**
     * 发送错误信息到H5
     */
    fun sendError(message: String) {
        val json = """
            {
                "type": "error",
                "message": ${JSONObject.quote(message)},
                "timestamp": ${System.currentTimeMillis()}
            }
        """.trimIndent()
        sendToH5(json)
    }
    
    /**
     * 发送消息到H5（内部方法）
     */
    private fun sendToH5(message: String) {
        // Every outgoing message passes through here, so this log line shows the exact JSON before
        // any escaping.
        Log.d(tag, "📤 准备发送消息到H5: $message")
        // Escape characters that are special inside a JS template literal
        val escapedMessage = message
            .replace("\\", "\\\\")
            .replace("`", "\\`")
            .replace("\$", "\\\$")
        // evaluateJavascript has to run on the WebView's UI thread. Posting lets callers send from
        // any thread, and queued messages run in the order they were posted.
        webView.post {
            try {
                Log.d(tag, "📤 执行evaluateJavascript...")
                // The page receives the JSON as a string, not as a parsed object. The ?.() call
                // makes it a no-op when onNativeMessage is not defined, but window.AndroidBridge
                // itself is not optional-chained.
                webView.evaluateJavascript(
                    "window.AndroidBridge.onNativeMessage?.(`$escapedMessage`)"
                ) { result ->
                    Log.d(tag, "📤 evaluateJavascript结果: $result")
                    // Only a Java null result is flagged here; any other result is just logged
                    // above.
                    if (result == null) {
                        Log.e(tag, "❌ evaluateJavascript返回null，AndroidBridge可能未初始化")
                    }
                }
            } catch (e: Exception) {
                // This catches exceptions raised on the Java side of the call; script errors
                // inside the page do not arrive here as exceptions.
                Log.e(tag, "❌ evaluateJavascript异常", e)
            }
        }
    }
}
