/*
 * Runs one practice session at a time. startPractice resets the session statistics, sends the
 * scenario to the H5 page, and starts the camera and microphone callbacks, a housekeeping loop and
 * a three-second first-frame timeout. endPractice stops all of them, builds a PracticeReport,
 * sends it to H5 and stores it in the database. Camera frames go through the emotion detector into
 * a rolling history, and audio chunks go through SpeechAnalyzer into running sums; each result is
 * also pushed live over the bridge. Report scores come from fixed range tables plus the share of
 * happy frames, and the overall score is their integer mean.
 */
package com.seldazo.manager

import android.content.Context
import android.graphics.Bitmap
import android.util.Log

import com.seldazo.ai.EmotionDetector
import com.seldazo.ai.SpeechAnalyzer
import com.seldazo.bridge.BridgeInvoker
import com.seldazo.data.AppDatabase
import com.seldazo.data.entities.PracticeSessionEntity
import com.seldazo.models.EmotionDataPoint
import com.seldazo.models.PracticeReport
import com.seldazo.models.PracticeScenario
import com.seldazo.util.NetworkLogger

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.json.JSONArray

/**
 * 陪练模式管理器
 * 负责练习流程、情绪与语音统计、评分及报告生成
 */
class PracticeManager(
    private val context: Context,
    private val cameraManager: CameraManager,
    private val audioManager: AudioManager,
    private val emotionDetector: EmotionDetector,
    private val bridgeInvoker: BridgeInvoker,
    private val ttsEngine: TTSEngine
) {
    private val tag = "PracticeManager"
    private val networkLogger = NetworkLogger.getInstance(context)
    /**
     * Lazy, so the database is only opened when the first finished session is saved.
     */
    private val practiceSessionDao by lazy { AppDatabase.getInstance(context).practiceSessionDao() }
    
    /**
     * Shared gate checked by startPractice, endPractice, both media callbacks and the analysis
     * loop. It is set true before any callback is registered and false before hardware is stopped.
     */
    private val isPracticing = AtomicBoolean(false)
    /**
     * Created by startAnalysisLoop and cancelled and cleared in endPractice. It owns both the
     * analysis loop and the timeout timer, so one cancel stops both.
     */
    private var practiceScope: CoroutineScope? = null
    private var currentAnalysisJob: Job? = null
    /**
     * Read by the timeout coroutine on Main. It is also set by the null-frame branch of
     * processFrame, so a failed start is not reported a second time as a timeout.
     */
    private var firstFrameReceived = false // 标记是否收到第一帧，用于超时检测
    
    private var currentScenario: PracticeScenario = PracticeScenario.FREE
    private val speechAnalyzer = SpeechAnalyzer()
    
    /**
     * Wall-clock milliseconds. Both the report duration and the saved endTime are derived from it.
     */
    private var practiceStartTime: Long = 0
    
    // AI统计数据收集
    private var emotionHistory: MutableList<EmotionDataPoint> = mutableListOf()
    /**
     * These sums and counts only receive positive readings, so silent chunks do not pull the
     * averages down.
     */
    private var speechRateSum: Int = 0
    private var speechRateCount: Int = 0
    private var volumeSum: Int = 0
    private var volumeCount: Int = 0
    
    /**
     * 开始训练
     */
    fun startPractice(scenario: PracticeScenario) {
        Log.d(tag, "========== startPractice被调用 ==========")
        Log.d(tag, "📝 场景: ${scenario.scenarioName}")
        Log.d(tag, "📝 描述: ${scenario.description}")
        Log.d(tag, "📋 当前状态: isPracticing=${isPracticing.get()}")
        
        networkLogger.log(tag, "INFO", "开始练习: ${scenario.scenarioName}")
        
        // A second start while running returns here, before any statistic or device is touched.
        if (isPracticing.get()) {
            Log.w(tag, "⚠️ 练习已在进行中，忽略此次调用")
            networkLogger.log(tag, "WARN", "练习已在进行中，忽略此次调用")
            return
        }
        
        this.currentScenario = scenario
        this.practiceStartTime = System.currentTimeMillis()
        this.isPracticing.set(true)
        this.firstFrameReceived = false // 重置第一帧标记
        
        Log.d(tag, "⏱️ 练习开始时间: ${practiceStartTime}")
        Log.d(tag, "🔄 isPracticing已设置为true")
        networkLogger.log(tag, "INFO", "练习开始时间: ${practiceStartTime}")
        
        // 重置统计数据
        emotionHistory.clear()
        // The reset has to happen before the callbacks below are registered, otherwise values from
        // the previous session would mix into this report.
        speechRateSum = 0
        speechRateCount = 0
        volumeSum = 0
        volumeCount = 0
        Log.d(tag, "📊 统计数据已重置")
        networkLogger.log(tag, "INFO", "统计数据已重置")
        
        // 发送训练状态
        Log.d(tag, "📤 发送场景到H5: ${scenario.scenarioName}")
        bridgeInvoker.sendPracticeScenario(scenario)
        Log.d(tag, "📤 发送摄像头状态: starting")
        networkLogger.log(tag, "INFO", "发送摄像头状态: starting")
        // The page sees the camera as not running until processFrame receives the first non-null
        // frame and sends true.
        bridgeInvoker.sendCameraFrameStatus(false) // 发送启动中状态
        
        // 启动摄像头
        Log.d(tag, "🚀 准备启动摄像头...")
        Log.d(tag, "🔍 cameraManager: $cameraManager")
        Log.d(tag, "🔍 cameraManager已初始化: ${cameraManager != null}")
        networkLogger.log(tag, "INFO", "准备启动摄像头")
        // Null frames are only logged here and never reach processFrame.
        cameraManager.startCamera { frame ->
            Log.d(tag, "📹 收到摄像头回调, frame=$frame")
            networkLogger.log(tag, "DEBUG", "收到摄像头回调, frame=${frame != null}")
            if (frame != null) {
                processFrame(frame)
            } else {
                Log.w(tag, "⚠️ 收到空帧")
                networkLogger.log(tag, "WARN", "收到空帧")
            }
        }
        Log.d(tag, "✅ cameraManager.startCamera()调用完成")
        networkLogger.log(tag, "INFO", "cameraManager.startCamera()调用完成")
        
        // 启动音频录制
        Log.d(tag, "🎤 准备启动录音...")
        networkLogger.log(tag, "INFO", "准备启动录音")
        // A recording failure is caught so the session goes on with the camera alone. The audio
        // averages then stay 0, and both audio scores fall to 50.
        try {
            audioManager.startRecording { audioData ->
                Log.d(tag, "🎤 收到音频数据: ${audioData.size} bytes")
                networkLogger.log(tag, "DEBUG", "收到音频数据: ${audioData.size} bytes")
                processAudio(audioData)
            }
            Log.d(tag, "✅ audioManager.startRecording()调用完成")
            networkLogger.log(tag, "INFO", "录音已启动")
        } catch (e: Exception) {
            Log.e(tag, "❌ 启动录音失败", e)
            networkLogger.log(tag, "ERROR", "启动录音失败: ${e.message}")
        }
        
        // 启动分析循环
        Log.d(tag, "🔄 准备启动分析循环...")
        networkLogger.log(tag, "INFO", "准备启动分析循环")
        // This call must come before the timeout launch below, because it is what creates
        // practiceScope. If the order were swapped, practiceScope?.launch would see null and no
        // timer would start.
        startAnalysisLoop()
        Log.d(tag, "✅ startAnalysisLoop()调用完成")
        
        // 启动3秒超时检查，如果3秒内没有收到第一帧，发送错误消息给H5
        Log.d(tag, "⏰ 启动3秒超时检查...")
        networkLogger.log(tag, "INFO", "启动3秒超时检查")
        // This timer runs on Main in practiceScope, so endPractice cancels it with the session.
        practiceScope?.launch(Dispatchers.Main) {
            delay(3000) // 3秒超时
            Log.d(tag, "⏰ 超时检查触发, isPracticing=${isPracticing.get()}, firstFrameReceived=${firstFrameReceived}")
            networkLogger.log(tag, "INFO", "超时检查: isPracticing=${isPracticing.get()}, firstFrameReceived=${firstFrameReceived}")
            // The error is sent only while the session is still running and no frame has arrived.
            if (isPracticing.get() && !firstFrameReceived) {
                Log.e(tag, "❌❌❌ 摄像头超时：3秒内未收到任何帧")
                networkLogger.log(tag, "ERROR", "摄像头超时：3秒内未收到任何帧")
                bridgeInvoker.sendCameraError("摄像头启动超时，可能是权限问题或设备不支持")
                // 同时发送摄像头状态
                bridgeInvoker.sendCameraFrameStatus(false)
            } else {
                Log.d(tag, "✅ 超时检查通过（已收到帧或练习已结束）")
                networkLogger.log(tag, "INFO", "超时检查通过（已收到帧或练习已结束）")
            }
        }
        
        Log.d(tag, "========== startPractice完成 ==========")
        Log.d(tag, "✅ 练习已开始: ${scenario.scenarioName}")
        networkLogger.log(tag, "INFO", "练习已开始: ${scenario.scenarioName}")
    }
    
    /**
     * 结束训练并生成报告
     */
    fun endPractice() {
        if (!isPracticing.get()) {
            Log.w(tag, "练习未在进行中")
            return
        }
        
        Log.d(tag, "正在结束练习...")
        // The flag is cleared first so that media callbacks already in flight return at their
        // guard instead of changing the statistics that are about to be reported.
        isPracticing.set(false)
        firstFrameReceived = false // 重置第一帧标记
        
        // Setting the scope to null makes the next startPractice build a fresh scope in
        // startAnalysisLoop.
        practiceScope?.cancel()
        practiceScope = null
        
        cameraManager.stopCamera()
        audioManager.stopRecording()
        
        // 生成训练报告
        val report = generateReport()
        Log.d(tag, "练习报告生成完成: ${report.scenario.scenarioName}")
        bridgeInvoker.sendPracticeReport(report)
        savePracticeSession(report)
        
        Log.d(tag, "练习已结束，报告已发送")
    }
    
    /**
     * 保存练习记录，供复盘对比使用
     */
    private fun savePracticeSession(report: PracticeReport) {
        // endTime is rebuilt as start plus duration, and the recommendations list is stored as a
        // JSON array string.
        val session = PracticeSessionEntity(
            scenario = report.scenario.scenarioName,
            startTime = practiceStartTime,
            endTime = practiceStartTime + report.duration,
            duration = report.duration,
            avgEmotion = report.avgEmotion,
            avgSpeechRate = report.avgSpeechRate,
            avgVolume = report.avgVolume,
            overallScore = report.overallScore,
            recommendations = JSONArray(report.recommendations).toString()
        )
        // This uses its own IO scope, not practiceScope, which is already cancelled at this point,
        // so the insert still runs. A failed insert is only logged.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                practiceSessionDao.insertSession(session)
                Log.d(tag, "练习记录已保存")
            } catch (e: Exception) {
                Log.e(tag, "保存练习记录失败", e)
            }
        }
    }
    
    private fun startAnalysisLoop() {
        // With SupervisorJob, a failing child does not cancel its siblings, such as the timeout
        // timer launched later in the same scope.
        practiceScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
        
        currentAnalysisJob = practiceScope?.launch {
            // Starting at 0 makes the first pass run updateStatistics at once. After that the loop
            // wakes every 100 ms but runs the update at most once per 500 ms, for example at t≈0,
            // then t≈500.
            var lastAnalysisTime = 0L
            val analysisInterval = 500L // 500ms分析一次
            
            // The loop ends either when the scope is cancelled or when endPractice clears the
            // flag.
            while (isActive && isPracticing.get()) {
                try {
                    val currentTime = System.currentTimeMillis()
                    if (currentTime - lastAnalysisTime >= analysisInterval) {
                        updateStatistics()
                        lastAnalysisTime = currentTime
                    }
                    delay(100)
                } catch (e: Exception) {
                    Log.e(tag, "分析循环错误", e)
                }
            }
        }
    }
    
    private fun processFrame(frame: Bitmap?) {
        // Drops frames that arrive after endPractice has cleared the flag.
        if (!isPracticing.get()) return
        
        // 检查frame是否为null（可能摄像头启动失败）
        if (frame == null) {
            Log.e(tag, "❌ 收到null帧，摄像头启动失败")
            networkLogger.log(tag, "ERROR", "收到null帧，摄像头启动失败")
            if (!firstFrameReceived) {
                firstFrameReceived = true
                Log.d(tag, "✅ firstFrameReceived已更新（失败状态）")
                networkLogger.log(tag, "INFO", "firstFrameReceived已更新（失败状态）")
            }
            bridgeInvoker.sendCameraFrameStatus(false)
            Log.d(tag, "📤 已发送摄像头状态: stopped")
            networkLogger.log(tag, "INFO", "已发送摄像头状态: stopped")
            return
        }
        
        // 标记已收到第一帧，并更新摄像头状态
        if (!firstFrameReceived) {
            firstFrameReceived = true
            bridgeInvoker.sendCameraFrameStatus(true)
            Log.d(tag, "收到第一帧，摄像头状态更新为运行中")
            networkLogger.log(tag, "INFO", "收到第一帧，摄像头运行中")
        }
        
        // 情绪识别
        val emotionResult = emotionDetector.detect(frame)
        networkLogger.log(tag, "DEBUG", "情绪识别: ${emotionResult.emotion} (${emotionResult.confidence})")
        
        // 收集情绪数据点（用于报告生成）
        emotionHistory.add(
            EmotionDataPoint(
                System.currentTimeMillis(),
                emotionResult.emotion,
                emotionResult.confidence
            )
        )
        // Keeps a rolling window of the latest 60 points. The dominant emotion and the emotion
        // score in the report therefore reflect only the most recent 60 frames, not the whole
        // session.
        if (emotionHistory.size > 60) {
            emotionHistory.removeAt(0)
        }
        
        // 发送情绪识别结果给H5（实时）
        bridgeInvoker.sendPracticeEmotion(emotionResult)
    }
    
    private fun processAudio(audioData: ByteArray) {
        if (!isPracticing.get()) return
        
        // 语音分析
        val speechState = speechAnalyzer.analyze(audioData)
        
        // 收集AI统计数据（用于报告生成）
        if (speechState.speechRate > 0) {
            speechRateSum += speechState.speechRate
            speechRateCount++
        }
        if (speechState.volume > 0) {
            volumeSum += speechState.volume
            volumeCount++
        }
        
        // 发送音频统计数据给H5（实时）
        bridgeInvoker.sendPracticeAudioStats(speechState.volume, speechState.speechRate)
    }
    
    private fun updateStatistics() {
        // 累积音频过多时清空缓冲区
        if (speechAnalyzer.getAccumulatedAudio().size > 32000) {
            speechAnalyzer.clearBuffer()
        }
    }
    
    private fun generateReport(): PracticeReport {
        val duration = System.currentTimeMillis() - practiceStartTime
        
        // 统计出现最多的情绪
        val dominantEmotion = if (emotionHistory.isNotEmpty()) {
            val emotionCounts = emotionHistory.groupingBy { it.emotion }.eachCount()
            // On a tie, maxByOrNull keeps the first maximal entry it meets. An empty history falls
            // back to "neutral".
            emotionCounts.maxByOrNull { it.value }?.key ?: "neutral"
        } else "neutral"
        
        // 计算平均语速和音量
        val averageSpeechRate = if (speechRateCount > 0) speechRateSum / speechRateCount else 0
        val averageVolume = if (volumeCount > 0) volumeSum / volumeCount else 0
        
        // 计算各项评分（基于实际数据）
        val emotionStability = calculateEmotionScore()
        val expressionClarity = calculateSpeechRateScore(averageSpeechRate)
        val volumeStability = calculateVolumeScore(averageVolume)
        // Integer mean. For example, 80 + 90 + 50 = 220, and 220 / 3 = 73.
        val overallScore = (emotionStability + expressionClarity + volumeStability) / 3
        
        // 生成改进建议
        val recommendations = generateRecommendations(dominantEmotion, averageSpeechRate, averageVolume)
        
        return PracticeReport(
            currentScenario,
            duration,
            dominantEmotion,
            averageSpeechRate,
            averageVolume,
            overallScore,
            recommendations
        )
    }
    
    /**
     * 计算情绪评分（基于快乐情绪占比）
     */
    private fun calculateEmotionScore(): Int {
        // With no frames the emotion score is a fixed 50.
        if (emotionHistory.isEmpty()) return 50
        val happyCount = emotionHistory.count { it.emotion == "happy" }
        val totalCount = emotionHistory.size
        // Adds the happy percentage to a base of 50 and clamps to 100. For example, 6 happy out of
        // 20 gives 30 + 50 = 80; half or more happy gives 100. The result is never below 50.
        return (happyCount * 100 / totalCount + 50).coerceIn(0, 100)
    }
    
    /**
     * 计算语速评分（100-140为最佳）
     */
    private fun calculateSpeechRateScore(speechRate: Int): Int {
        // Bands are checked in order. For example, 150 falls in 141..160 and scores 80. Anything
        // below 60, including 0 when no speech was counted, reaches else and scores 50.
        return when {
            speechRate in 100..140 -> 90
            speechRate in 80..99 -> 80
            speechRate in 141..160 -> 80
            speechRate in 60..79 -> 70
            speechRate > 160 -> 60
            else -> 50
        }
    }
    
    /**
     * 计算音量评分（60-80为最佳）
     */
    private fun calculateVolumeScore(volume: Int): Int {
        // 60..80 scores 90; 40..59 and 81..90 score 80; anything outside 40..90 scores 50.
        return when {
            // When no audio was counted, the average volume is 0 and scores 50.
            volume in 60..80 -> 90
            volume in 40..59 -> 80
            volume in 81..90 -> 80
            volume !in 40..90 -> 50
            else -> 60
        }
    }
    
    /**
     * 生成改进建议
     */
    private fun generateRecommendations(emotion: String, speechRate: Int, volume: Int): List<String> {
        // Every path adds at least one line, so the returned list is never empty.
        val recommendations = mutableListOf<String>()
        
        // 基于情绪分布的建议
        when (emotion) {
            "sad" -> recommendations.add("情绪偏低，建议提高热情，增加互动")
            "angry" -> recommendations.add("控制情绪，保持平和的心态")
            "happy" -> recommendations.add("情绪很好，继续保持")
            "tired" -> recommendations.add("注意保持精神状态，避免疲惫")
            "neutral" -> recommendations.add("情绪平稳，可以适当增加感染力")
        }
        
        // 基于语速的建议
        when {
            // An average of 0 from missing audio lands in the slow branch here and in the quiet
            // branch below.
            speechRate < 100 -> recommendations.add("语速偏慢，可以适当加快节奏")
            speechRate > 140 -> recommendations.add("语速偏快，注意给粉丝思考时间")
        }
        
        // 基于音量的建议
        when {
            volume < 60 -> recommendations.add("音量偏小，建议提高音量")
            volume > 80 -> recommendations.add("音量偏大，注意控制音量")
        }
        
        // 如果没有问题，给出正面反馈
        if (recommendations.isEmpty()) {
            recommendations.add("整体表现不错，继续保持")
        }
        
        return recommendations
    }
    
    fun release() {
        // When no session is running, endPractice returns at once. Otherwise it ends the session,
        // which also sends and saves a report.
        endPractice()
    }
}
