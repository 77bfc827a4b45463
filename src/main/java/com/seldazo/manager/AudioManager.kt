/*
 * Records microphone audio and pushes raw PCM chunks to a caller's callback from its own thread.
 * startRecording and stopRecording share the AudioRecord, the thread and the volatile isRecording
 * flag. That flag ends the read loop, and it makes a second start a no-op until a stop.
 */
package com.seldazo.manager

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log

/**
 * 录音管理器
 * 以 16kHz 单声道 16 位小端 PCM 录制麦克风，在独立线程中把每个缓冲区交给回调
 */
class AudioManager {

    private val tag = "AudioManager"
    private var audioRecord: AudioRecord? = null
    private var recordingThread: Thread? = null

    @Volatile
    private var isRecording = false

    /**
     * 开始录音；麦克风无法初始化时抛出异常
     */
    fun startRecording(callback: (ByteArray) -> Unit) {
        if (isRecording) {
            Log.w(tag, "录音已在进行中")
            return
        }
        // 至少 100ms 的数据
        val bufferSize = maxOf(
            AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT),
            SAMPLE_RATE / 10 * 2
        )
        // The size is at least 16000 / 10 * 2 = 3200 bytes, which is 1600 two-byte samples or 100
        // ms, and the loop reads up to that many bytes at a time.
        val record = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT, bufferSize)
        // On failure nothing is stored and the flag stays false, so a later start can try again.
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            throw IllegalStateException("麦克风初始化失败")
        }
        audioRecord = record
        isRecording = true
        record.startRecording()

        recordingThread = Thread({
            val buffer = ByteArray(bufferSize)
            while (isRecording) {
                val read = record.read(buffer, 0, buffer.size)
                if (read > 0) {
                    // The buffer is reused by the next read, so the callback gets its own copy
                    // holding exactly the bytes read.
                    callback(buffer.copyOf(read))
                } else if (read < 0) {
                    // A negative count is an error code; the loop ends, but the flag stays true
                    // until stopRecording releases the device.
                    Log.e(tag, "读取音频失败: $read")
                    break
                }
            }
        }, "AudioRecordThread").apply { start() }
        Log.d(tag, "录音已启动: bufferSize=$bufferSize")
    }

    /**
     * 停止录音并释放麦克风
     */
    fun stopRecording() {
        if (!isRecording) return
        isRecording = false
        // stop() 让阻塞中的 read 返回，线程随即退出
        audioRecord?.stop()
        recordingThread?.join(1000)
        recordingThread = null
        audioRecord?.release()
        audioRecord = null
        Log.d(tag, "录音已停止")
    }

    companion object {
        private const val SAMPLE_RATE = 16000
        private const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
        private const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
    }
}
