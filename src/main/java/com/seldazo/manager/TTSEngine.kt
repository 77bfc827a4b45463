/*
 * Speaks queued text aloud through Android's TextToSpeech, passing the engine one utterance at a
 * time. speak adds a request to a synchronized list, with HIGH at the front and NORMAL at the
 * back, then calls processNextSpeech. processNextSpeech removes the head only while isSpeaking is
 * false. The progress listener set up in init clears that flag on completion or error and pulls
 * the next item. Requests taken before init reports success are discarded with a warning.
 * stopSpeaking and mute empty the queue, and release also shuts the engine down.
 */
package com.seldazo.manager

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import com.seldazo.models.SpeechPriority
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 语音播报引擎（TTS）
 * 使用Android系统自带的TextToSpeech，本地当前手机播放
 */
class TTSEngine(private val context: Context) {

    private val tag = "TTSEngine"
    private var tts: TextToSpeech? = null
    /**
     * Becomes true only in the SUCCESS branch of the init callback; speakInternal checks it before
     * every utterance.
     */
    private val isInitialized = AtomicBoolean(false)

    // 播报队列
    private val speechQueue = mutableListOf<SpeechRequest>()
    private val isSpeaking = AtomicBoolean(false)
    private val isMuted = AtomicBoolean(false)

    /**
     * 播报请求
     */
    private data class SpeechRequest(
        val id: String,
        val text: String,
        val priority: SpeechPriority,
        val timestamp: Long
    )

    /**
     * 初始化TTS
     */
    fun init(onReady: () -> Unit) {
        // The callback reads the tts field rather than a local, so it acts on whichever instance
        // the field holds when the status arrives.
        tts = TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) {
                // 设置语言为中文
                tts?.setLanguage(Locale.CHINA)

                // 设置语速
                tts?.setSpeechRate(1.0f)

                // 设置音调
                tts?.setPitch(1.0f)

                isInitialized.set(true)

                // 注册播报完成监听
                tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(utteranceId: String?) {
                        isSpeaking.set(true)
                        Log.d(tag, "开始播报: $utteranceId")
                    }

                    override fun onDone(utteranceId: String?) {
                        Log.d(tag, "播报完成: $utteranceId")
                        isSpeaking.set(false)
                        // 继续播报下一条
                        processNextSpeech()
                    }

                    override fun onError(utteranceId: String?) {
                        Log.e(tag, "播报失败: $utteranceId")
                        isSpeaking.set(false)
                        processNextSpeech()
                    }

                    // Unlike onDone and onError, this does not pull the next item, so anything
                    // still queued waits for the next speak call.
                    override fun onStop(utteranceId: String?, interrupted: Boolean) {
                        Log.d(tag, "播报停止: $utteranceId")
                        isSpeaking.set(false)
                    }
                })

                Log.d(tag, "TTS初始化成功")
                onReady()
            } else {
                Log.e(tag, "TTS初始化失败, status: $status")
                // onReady fires on failure too, so callers must not take it as proof of readiness;
                // isInitialized stays false here.
                onReady()
            }
        }
    }

    /**
     * 播报文本
     */
    fun speak(text: String, priority: SpeechPriority = SpeechPriority.NORMAL) {
        if (isMuted.get()) {
            Log.d(tag, "已静音，跳过播报")
            return
        }

        // The id comes from the millisecond clock, so two calls in the same millisecond get the
        // same utteranceId.
        val request = SpeechRequest(
            id = System.currentTimeMillis().toString(),
            text = text,
            priority = priority,
            timestamp = System.currentTimeMillis()
        )

        synchronized(speechQueue) {
            when (priority) {
                // Each new HIGH request goes ahead of earlier ones. For example, with [N1] queued,
                // speaking H1 and then H2 gives [H2, H1, N1].
                SpeechPriority.HIGH -> {
                    // 高优先级插入队列头部
                    speechQueue.add(0, request)
                }
                SpeechPriority.NORMAL -> {
                    // 普通优先级加入队列尾部
                    speechQueue.add(request)
                }
            }
        }

        processNextSpeech()
    }

    /**
     * 停止当前播报
     */
    fun stopSpeaking() {
        // Stopping the engine may also trigger onStop, which clears isSpeaking as well.
        tts?.stop()
        synchronized(speechQueue) {
            speechQueue.clear()
        }
        isSpeaking.set(false)
    }

    /**
     * 静音/取消静音
     */
    fun mute(isMuted: Boolean) {
        // Muting only blocks new speak calls and clears the queue. Unmuting does not bring back
        // the cleared items.
        this.isMuted.set(isMuted)
        if (isMuted) {
            stopSpeaking()
        }
    }

    /**
     * 处理下一条播报
     */
    private fun processNextSpeech() {
        // isSpeaking turns true as an item is handed to the engine, so later items wait here, in
        // priority order, until onDone or onError.
        if (isSpeaking.get()) {
            return
        }

        val request = synchronized(speechQueue) {
            if (speechQueue.isNotEmpty()) {
                speechQueue.removeAt(0)
            } else {
                null
            }
        }

        if (request != null) {
            speakInternal(request)
        }
    }

    /**
     * 内部播报方法
     */
    private fun speakInternal(request: SpeechRequest) {
        if (!isInitialized.get()) {
            Log.w(tag, "TTS未初始化，无法播报")
            return
        }

        try {
            val utteranceId = "speech_${request.id}"
            // The flag is set before handing off, so a concurrent processNextSpeech returns early
            // instead of starting a second item.
            isSpeaking.set(true)
            tts?.speak(
                request.text,
                TextToSpeech.QUEUE_ADD,
                null,
                utteranceId
            )
        } catch (e: Exception) {
            Log.e(tag, "播报异常", e)
            isSpeaking.set(false)
            processNextSpeech()
        }
    }

    /**
     * 设置语速
     */
    fun setSpeechRate(rate: Float) {
        // Out-of-range values are ignored without notice. The bounds are inclusive, so 2.0 is
        // applied and 2.1 is not.
        if (rate in 0.5f..2.0f) {
            tts?.setSpeechRate(rate)
        }
    }

    /**
     * 设置音调
     */
    fun setPitch(pitch: Float) {
        if (pitch in 0.5f..2.0f) {
            tts?.setPitch(pitch)
        }
    }

    /**
     * 获取队列大小
     */
    fun getQueueSize(): Int {
        synchronized(speechQueue) {
            return speechQueue.size
        }
    }

    /**
     * 是否正在播报
     */
    fun isPlaying(): Boolean {
        return isSpeaking.get()
    }

    /**
     * 释放资源
     */
    fun release() {
        // stopSpeaking clears the queue first, so no listener callback can start another item
        // before shutdown.
        stopSpeaking()
        tts?.stop()
        tts?.shutdown()
        tts = null
        isInitialized.set(false)
    }
}
