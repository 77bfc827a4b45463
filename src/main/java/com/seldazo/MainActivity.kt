/*
 * Hosts the app's web page in a WebView and connects it to native managers. onCreate builds them
 * in dependency order: camera, audio, the emotion detector and TTS feed the practice manager. One
 * BridgeInvoker over the WebView is shared by the practice, reminder and replay managers and the
 * monitor callbacks, and carries native messages back to the page. All the managers go to the
 * JsBridge that scripts see as AndroidBridge. Screen-capture results are forwarded to that bridge,
 * and onDestroy releases the bridge first, then each manager.
 */
package com.seldazo

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.SurfaceView
import android.view.View
import android.webkit.WebView
import com.seldazo.ai.EmotionDetector
import com.seldazo.bridge.BridgeInvoker
import com.seldazo.bridge.JsBridge
import com.seldazo.data.AppDatabase
import com.seldazo.manager.AudioManager
import com.seldazo.manager.CameraManager
import com.seldazo.manager.PracticeManager
import com.seldazo.manager.ReminderManager
import com.seldazo.manager.ReplayManager
import com.seldazo.manager.TTSEngine
import org.json.JSONException
import org.json.JSONObject

/**
 * 主界面
 * 页面在 WebView 中运行，通过 AndroidBridge 调用原生管理器
 */
class MainActivity : Activity() {

    private val tag = "MainActivity"

    private lateinit var webView: WebView
    private lateinit var surfaceView: SurfaceView
    private lateinit var ttsEngine: TTSEngine
    private lateinit var emotionDetector: EmotionDetector
    private lateinit var practiceManager: PracticeManager
    private lateinit var reminderManager: ReminderManager
    private lateinit var replayManager: ReplayManager
    private lateinit var jsBridge: JsBridge

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.webview)
        surfaceView = findViewById(R.id.surfaceView)

        ttsEngine = TTSEngine(this)
        ttsEngine.init { Log.d(tag, "TTS已就绪") }
        val cameraManager = CameraManager(surfaceView)
        val audioManager = AudioManager()
        emotionDetector = EmotionDetector(this)
        val bridgeInvoker = BridgeInvoker(webView)
        practiceManager = PracticeManager(this, cameraManager, audioManager, emotionDetector, bridgeInvoker, ttsEngine)
        reminderManager = ReminderManager(this, ttsEngine, bridgeInvoker)
        val database = AppDatabase.getInstance(this)
        replayManager = ReplayManager(this, database.liveRecordDao(), database.practiceSessionDao(), bridgeInvoker)
        jsBridge = JsBridge(this, webView, practiceManager, reminderManager, replayManager, ttsEngine)

        // JavaScript interface methods run off the UI thread, so if the bridge calls these from
        // there, the visibility change has to be posted to the UI thread.
        jsBridge.onShowCameraPreview = { runOnUiThread { surfaceView.visibility = View.VISIBLE } }
        jsBridge.onHideCameraPreview = { runOnUiThread { surfaceView.visibility = View.GONE } }
        jsBridge.onReplayError = { bridgeInvoker.sendReplayError(messageOf(it)) }
        // optBoolean gives false when the payload has no connected key.
        jsBridge.onMonitorConnected = { bridgeInvoker.sendMonitorConnected(JSONObject(it).optBoolean("connected")) }
        jsBridge.onMonitorError = { bridgeInvoker.sendMonitorError(messageOf(it)) }

        // JavaScript and the AndroidBridge interface are set before loadUrl, because an added
        // interface only becomes visible to scripts on the next page load.
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(jsBridge, "AndroidBridge")
        webView.loadUrl("file:///android_asset/index.html")

        // Only permissions not yet granted are asked for, so a start with both already granted
        // shows no dialog.
        val missing = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
            .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) {
            requestPermissions(missing.toTypedArray(), PERMISSION_REQUEST_CODE)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // This code must match the one used when the bridge starts the capture request;
        // MonitorTest expects 1001.
        if (requestCode == SCREEN_CAPTURE_REQUEST_CODE) {
            jsBridge.handleScreenCaptureResult(resultCode, data)
        }
    }

    override fun onDestroy() {
        jsBridge.release()
        practiceManager.release()
        reminderManager.release()
        replayManager.release()
        ttsEngine.release()
        emotionDetector.release()
        super.onDestroy()
    }

    /**
     * 回调传来的 JSON 中的 message；不是 JSON 时原样返回
     */
    private fun messageOf(json: String): String = try {
        // JSON without a message key also comes back whole: {"code":1} gives that same string, and
        // plain text such as boom reaches the catch and is returned as boom.
        JSONObject(json).optString("message", json)
    } catch (e: JSONException) {
        json
    }

    companion object {
        private const val PERMISSION_REQUEST_CODE = 100
        private const val SCREEN_CAPTURE_REQUEST_CODE = 1001
    }
}
