package com.seldazo

import android.os.Looper
import android.os.SystemClock
import android.webkit.WebView
import com.seldazo.bridge.JsBridge
import com.seldazo.data.AppDatabase
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource

/**
 * Starts MainActivity as Android does and reads what the page is given: every script the WebView
 * evaluates is one native message for window.AndroidBridge.onNativeMessage.
 */
class AppHarness(audio: AudioRecordSource = PacedAudio(ByteArray(0))) {
    init {
        ShadowAudioRecord.setSourceProvider { audio }
        // Each test's app starts with empty storage: drop the database the last test opened
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.let {
            (it.get(null) as AppDatabase?)?.close()
            it.set(null, null)
        }
    }

    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val webView: WebView = activity.findViewById(R.id.webview)
    val bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge") as JsBridge
    val messages = mutableListOf<JSONObject>()
    private var lastScript: String? = null

    /** Runs the main looper's due tasks one by one, keeping each message the page receives. */
    fun drain() {
        val looper = shadowOf(Looper.getMainLooper())
        capture()
        while (!looper.isIdle) {
            looper.runOneTask()
            capture()
        }
    }

    /** Moves the clock on by [millis], running each task at its own time. */
    fun advance(millis: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = SystemClock.uptimeMillis() + millis
        drain()
        while (looper.nextScheduledTaskTime.toMillis() in 1..end) {
            looper.runOneTask()
            drain()
        }
        looper.idleFor(Duration.ofMillis(end - SystemClock.uptimeMillis()))
        capture()
    }

    /** Waits (in real time, as background threads work) for the first message of [type]. */
    fun await(type: String, timeoutMs: Long = 10_000, after: Int = 0): JSONObject {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            drain()
            messages.drop(after).firstOrNull { it.optString("type") == type }?.let { return it }
            Thread.sleep(10)
        }
        fail("no $type message in ${types()}")
        throw AssertionError()
    }

    fun ofType(type: String) = messages.filter { it.optString("type") == type }

    fun types() = messages.map { it.optString("type") }

    private fun capture() {
        val script = shadowOf(webView).lastEvaluatedJavascript ?: return
        if (script === lastScript) return
        lastScript = script
        messages.add(JSONObject(messageText(script)))
    }

    private fun messageText(script: String): String {
        val argument = script.substringAfter("onNativeMessage?.(").removeSuffix(")")
        if (argument.startsWith("\"")) return JSONTokener(argument).nextValue() as String
        // A template literal: \\, \` and \$ stand for the character after the backslash
        val text = StringBuilder()
        var i = 1
        while (i < argument.length - 1) {
            if (argument[i] == '\\') i++
            text.append(argument[i])
            i++
        }
        return text.toString()
    }
}

/** Waits for [read] (a storage read, say) to give a value. */
fun <T : Any> eventually(read: suspend () -> T?): T {
    val deadline = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < deadline) {
        runBlocking { read() }?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("not stored in time")
}

/** Reads a private field, to reach an object that the app joins but does not hand out. */
fun Any.privateField(name: String): Any? =
    javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

/**
 * A microphone that gives one 100 ms buffer of repeated [pattern] (16-bit little-endian samples,
 * silence when empty) every 100 ms, as a real one paces its reads.
 */
class PacedAudio(@Volatile var pattern: ByteArray) : AudioRecordSource {
    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        Thread.sleep(100)
        for (i in 0 until sizeInBytes) {
            val bytes = pattern
            audioData[offsetInBytes + i] = if (bytes.isEmpty()) 0 else bytes[i % bytes.size]
        }
        return sizeInBytes
    }
}

/** A square wave of amplitude [amplitude] that changes sign every sample. */
fun squareWave(amplitude: Int) = byteArrayOf(
    amplitude.toByte(), (amplitude shr 8).toByte(), (-amplitude).toByte(), (-amplitude shr 8).toByte()
)
