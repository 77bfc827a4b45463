/*
 * Classifies each chunk of 16-bit little-endian PCM audio as speech or not, using a volume score
 * and a count of zero crossings per thousand samples, and appends every chunk to an in-memory
 * buffer. analyze tracks speaking runs by timestamp and folds them into a 10-second window. When
 * that window closes, it turns the spoken fraction into an estimated rate, which it reports until
 * the next close. isSilent reads the last-speech time that analyze sets, and the buffer methods
 * share the accumulated audio.
 */
package com.seldazo.ai

import android.util.Log
import com.seldazo.models.SpeechState

class SpeechAnalyzer {
    private val tag = "SpeechAnalyzer"
    
    /**
     * Substrings matched by checkSensitiveWords; updateSensitiveWords replaces the whole list.
     */
    private val sensitiveWords = mutableListOf(
        "最", "第一", "绝对", "保证", "百分百", 
        "顶级", "唯一", "国家级", "世界级", "永久", "终身"
    )
    
    /**
     * Set on every speaking chunk; while still 0, isSilent reports silence.
     */
    private var lastSpeechTime = 0L
    private val silenceThreshold = 1000L  // 静音阈值(ms)
    
    // 说话判定阈值
    private val speechLevel = 3  // 音量阈值
    private val zcrThreshold = 5  // 过零率阈值
    
    /**
     * Grows with every chunk passed to analyze until clearBuffer or reset empties it.
     */
    private val audioBuffer = mutableListOf<Byte>()
    
    // 说话时间统计
    private var speechStartTime = 0L           // 当前说话开始时间
    private var totalSpeechTime = 0L           // 当前窗口内累计说话时间
    private var windowStartTime = 0L           // 语速计算窗口开始时间
    private var lastCalculatedRate = 0         // 最后计算的语速
    private val windowDuration = 10000L        // 语速计算窗口 10 秒
    
    @Synchronized
    fun analyze(audioData: ByteArray): SpeechState {
        // 语速统计
        val currentTime = System.currentTimeMillis()
        
        // 初始化时间窗口
        if (windowStartTime == 0L) {
            windowStartTime = currentTime
        }
        
        // Both scores must pass: a chunk with volume 10 but 3 crossings per thousand samples is
        // not speech, because 3 is not above 5.
        val volume = calculateVolume(audioData)
        val zcr = calculateZeroCrossingRate(audioData)
        
        // 音量和过零率同时满足才判定为说话
        val isSpeaking = volume > speechLevel && zcr > zcrThreshold
        
        // 累计说话时间
        if (isSpeaking) {
            if (speechStartTime == 0L) {
                speechStartTime = currentTime  // 记录说话开始
            }
            lastSpeechTime = currentTime
        } else {
            // 结束说话时累计时间
            if (speechStartTime > 0) {
                // Speech time is added when a speaking run ends, or when the window closes.
                totalSpeechTime += currentTime - speechStartTime
                speechStartTime = 0L
            }
        }
        
        // 每 windowDuration 毫秒更新一次语速
        if (currentTime - windowStartTime >= windowDuration) {
            // An unfinished run is counted up to now so the closing window gets its full share,
            // and it restarts at the new window start below so the same time is not counted twice.
            if (speechStartTime > 0) totalSpeechTime += currentTime - speechStartTime
            // With 6000 ms spoken in the 10000 ms window, the ratio is 0.6 and the rate is 144.
            lastCalculatedRate = calculateSpeechRate(totalSpeechTime, windowDuration)
            Log.d(tag, "📊 语速计算: 语音时长=${totalSpeechTime}ms, 窗口时长=${windowDuration}ms, 语速=${lastCalculatedRate}字/分钟")
            totalSpeechTime = 0L
            windowStartTime = currentTime
            // 窗口切换时，如果还在说话，重新记录开始时间
            if (isSpeaking) {
                speechStartTime = currentTime
            }
        }
        
        audioBuffer.addAll(audioData.toList())
        
        return SpeechState(
            isSpeaking = isSpeaking,
            speechRate = lastCalculatedRate,
            volume = volume,
            transcription = ""  // 简化，不做语音识别
        )
    }
    
    fun calculateVolume(audioData: ByteArray): Int {
        if (audioData.isEmpty()) return 0
        
        // PCM 16bit 数据计算真实音量
        var sum = 0L
        var max = 0
        var min = 0
        for (i in audioData.indices step 2) {
            // The second byte is the signed high half and the first is masked to an unsigned low
            // half, so bytes 0x10, 0xFF give 0xFF10, which is -240.
            val sample = ((audioData[i + 1].toInt() shl 8) or (audioData[i].toInt() and 0xFF)).toShort()
            val absVal = kotlin.math.abs(sample.toInt())
            sum += absVal
            if (absVal > max) max = absVal
            if (sample < min) min = sample.toInt()
        }
        // Mean absolute amplitude; the sample count is half the byte count.
        val avgVolume = sum / (audioData.size / 2)
        val dynamicRange = max - min
        
        // 综合判断平均音量和动态范围
        return ((avgVolume * 40 + max * 40 + dynamicRange * 20) / Short.MAX_VALUE).toInt().coerceIn(0, 100)
    }
    
    private fun calculateZeroCrossingRate(audioData: ByteArray): Int {
        if (audioData.isEmpty()) return 0
        
        var crossings = 0
        var prevSample = 0
        
        for (i in audioData.indices step 2) {
            val sample = ((audioData[i + 1].toInt() shl 8) or (audioData[i].toInt() and 0xFF)).toShort()
            // A crossing is a sign change between consecutive samples, with zero counted as
            // positive; the first sample is compared against an initial 0.
            if ((prevSample < 0 && sample >= 0) || (prevSample >= 0 && sample < 0)) {
                crossings++
            }
            prevSample = sample.toInt()
        }
        
        // 每千个采样的过零次数
        return (crossings * 1000 / (audioData.size / 2))
    }
    
    /**
     * 计算语速 (字/分钟)
     * 使用说话时间而非总时间计算
     */
    private fun calculateSpeechRate(speechTime: Long, totalTime: Long): Int {
        if (speechTime <= 0 || totalTime <= 0) return 0
        
        // 计算说话比例
        val speechRatio = speechTime.toDouble() / totalTime
        
        // 假设满速说话约 240 字/分钟，根据说话比例缩放
        val rate = (240 * speechRatio).toInt()
        
        // 限制在合理范围内
        return rate.coerceIn(0, 240)
    }
    
    fun checkSensitiveWords(text: String): List<String> {
        val found = mutableListOf<String>()
        for (word in sensitiveWords) {
            if (text.contains(word)) {
                found.add(word)
            }
        }
        return found
    }
    
    fun updateSensitiveWords(words: List<String>) {
        sensitiveWords.clear()
        sensitiveWords.addAll(words)
    }
    
    @Synchronized
    fun getAccumulatedAudio(): ByteArray {
        return audioBuffer.toByteArray()
    }
    
    @Synchronized
    fun clearBuffer() {
        audioBuffer.clear()
    }
    
    fun isSilent(): Boolean {
        return System.currentTimeMillis() - lastSpeechTime > silenceThreshold
    }
    
    @Synchronized
    fun reset() {
        // Only the buffer and the last-speech time are cleared; the window, run and rate fields
        // keep their values.
        audioBuffer.clear()
        lastSpeechTime = 0
    }
}
