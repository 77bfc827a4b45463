/*
 * Builds a replay report for one live broadcast record and pushes progress, the result or errors
 * to the UI through BridgeInvoker. startAnalysis launches a coroutine that loads the record and
 * its stored emotion, speech and interaction samples. It turns them into a ReplayAnalysis, derives
 * recommendations from it, compares the record with up to five recent practice sessions, and
 * scores everything into a 0–100 overall score. Progress states go out at 0, 50 and 100; a failure
 * sends an error followed by a reset state. The replay id, job and scope are mutable fields that
 * startAnalysis sets and stopAnalysis clears; a call is ignored while the previous job is still
 * active.
 */
package com.seldazo.manager

import android.content.Context
import android.util.Log
import com.seldazo.bridge.BridgeInvoker
import com.seldazo.data.AppDatabase
import com.seldazo.data.LiveRecordDao
import com.seldazo.data.PracticeSessionDao
import com.seldazo.data.entities.LiveEmotionDataEntity
import com.seldazo.data.entities.LiveInteractionDataEntity
import com.seldazo.data.entities.LiveRecordEntity
import com.seldazo.data.entities.LiveSpeechDataEntity
import com.seldazo.data.entities.PracticeSessionEntity
import com.seldazo.models.ContentAnalysis
import com.seldazo.models.EmotionAnalysis
import com.seldazo.models.EmotionDataPoint
import com.seldazo.models.InteractionAnalysis
import com.seldazo.models.PeakTime
import com.seldazo.models.PracticeComparison
import com.seldazo.models.Recommendation
import com.seldazo.models.ReplayAnalysis
import com.seldazo.models.ReplayReport
import com.seldazo.models.ReplayState
import com.seldazo.models.SentimentPoint
import com.seldazo.models.SpeechAnalysis
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Two DAOs and the bridge come in through the constructor, while the three per-sample DAOs are
 * fetched lazily from AppDatabase. All results reach the caller through bridgeInvoker callbacks,
 * not through return values, except getLiveRecords.
 */
class ReplayManager(
    private val context: Context,
    private val liveRecordDao: LiveRecordDao,
    private val practiceSessionDao: PracticeSessionDao,
    private val bridgeInvoker: BridgeInvoker
) {
    
    private val tag = "ReplayManager"
    // 直接获取 DAO 实例
    private val liveEmotionDataDao by lazy {
        // Resolved through AppDatabase.getInstance(context) on first access, which happens inside
        // analyzeLiveRecordReal. Constructing the manager therefore does not touch these DAOs.
        AppDatabase.getInstance(context).liveEmotionDataDao()
    }
    private val liveSpeechDataDao by lazy {
        AppDatabase.getInstance(context).liveSpeechDataDao()
    }
    private val liveInteractionDataDao by lazy {
        AppDatabase.getInstance(context).liveInteractionDataDao()
    }
    
    /**
     * Set to a fresh UUID at the start of each run and used as the report id; stopAnalysis resets
     * it to null.
     */
    private var currentReplayId: String? = null
    /**
     * startAnalysis refuses a new run while this job reports isActive. A completed or cancelled
     * job lets the next call through.
     */
    private var currentAnalysisJob: Job? = null
    /**
     * A new scope on Dispatchers.IO with a SupervisorJob is created for every run; stopAnalysis
     * cancels it and drops the reference.
     */
    private var scope: CoroutineScope? = null
    
    /**
     * 获取直播记录列表
     */
    suspend fun getLiveRecords(): List<LiveRecordEntity> {
        // Returns whatever the DAO's recent-records query yields; no filtering or sorting happens
        // here.
        return liveRecordDao.getRecentRecords()
    }
    
    /**
     * 开始分析直播
     */
    fun startAnalysis(liveRecordId: Long) {
        // The guard only checks the current job. Once it has finished, even successfully, a new
        // call replaces the replay id, scope and job.
        if (currentAnalysisJob?.isActive == true) {
            Log.w(tag, "分析正在进行中")
            return
        }
        
        // The id is generated before launch, so the report built at the end carries the id of the
        // run that started it.
        currentReplayId = UUID.randomUUID().toString()
        // 创建新的作用域
        scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        
        // Steps run in sequence inside this one coroutine: record lookup, state at 0, analysis,
        // state at 50, recommendations, practice comparison, score, state at 100, then the report.
        // The report's duration is record.duration times 1000; for example, 3600 becomes 3600000.
        currentAnalysisJob = scope!!.launch {
            try {
                // 获取直播记录
                val liveRecord = liveRecordDao.getRecordById(liveRecordId)
                // A missing record sends only an error and no ReplayState. No analysing state has
                // been sent yet at this point, so none needs resetting.
                if (liveRecord == null) {
                    bridgeInvoker.sendReplayError("直播记录不存在")
                    return@launch
                }
                
                // 更新进度
                bridgeInvoker.sendReplayState(
                    ReplayState(
                        isAnalyzing = true,
                        progress = 0,
                        step = "加载直播数据..."
                    )
                )
                
                // 使用真实数据分析
                val analysis = analyzeLiveRecordReal(liveRecord)
                
                // 更新进度
                bridgeInvoker.sendReplayState(
                    ReplayState(
                        isAnalyzing = true,
                        progress = 50,
                        step = "生成改进建议..."
                    )
                )
                
                // 生成改进建议
                val recommendations = generateRecommendations(analysis)
                
                // 与练习对比
                val comparison = compareWithPractice(liveRecord)
                
                // 生成完整报告
                val report = ReplayReport(
                    id = currentReplayId!!,
                    liveRecordId = liveRecordId,
                    date = liveRecord.startTime,
                    duration = liveRecord.duration * 1000,
                    title = liveRecord.title,
                    analysis = analysis,
                    recommendations = recommendations,
                    comparison = comparison,
                    overallScore = calculateOverallScore(analysis, recommendations)
                )
                
                // 发送最终报告
                bridgeInvoker.sendReplayState(
                    ReplayState(
                        isAnalyzing = false,
                        progress = 100,
                        step = "分析完成"
                    )
                )
                // The final state, with isAnalyzing false and progress 100, goes out before the
                // report itself.
                bridgeInvoker.sendReplayReport(report)
                
                // Logged only after both the final state and the report have been handed to the
                // bridge.
                Log.d(tag, "复盘分析完成: ${report.title}")
                
            } catch (e: CancellationException) {
                // stopAnalysis cancelled the run: a clean stop, not a failure
                throw e
            } catch (e: Exception) {
                // Any other exception yields an error message first, then a state with isAnalyzing
                // false, progress 0 and an empty step. This takes the UI out of the analysing mode
                // set by the earlier states.
                Log.e(tag, "复盘分析失败", e)
                bridgeInvoker.sendReplayError("分析失败: ${e.message}")
                bridgeInvoker.sendReplayState(
                    ReplayState(
                        isAnalyzing = false,
                        progress = 0,
                        step = ""
                    )
                )
            }
        }
    }
    
    /**
     * 使用真实数据分析直播记录
     */
    private suspend fun analyzeLiveRecordReal(record: LiveRecordEntity): ReplayAnalysis = withContext(Dispatchers.Default) {
        // The whole read-and-analyse sequence runs on Dispatchers.Default inside this try. A
        // failing DAO read lands in the fallback below instead of in startAnalysis's error path.
        try {
            Log.d(tag, "开始分析直播记录 ID: ${record.id}")
            
            // 直接读取数据
            val emotionData = liveEmotionDataDao.getEmotionDataByLiveRecord(record.id)
            // The three reads run one after another, each keyed by record.id. Empty lists are
            // valid results, and every analyser below handles them.
            val speechData = liveSpeechDataDao.getSpeechDataByLiveRecord(record.id)
            val interactionData = liveInteractionDataDao.getInteractionDataByLiveRecord(record.id)
            
            Log.d(tag, "读取到数据点 - 情绪: ${emotionData.size}, 语音: ${speechData.size}, 互动: ${interactionData.size}")
            
            // 1. 情绪分析
            val emotionAnalysis = analyzeRealEmotionData(emotionData, record.avgEmotion)
            
            // 2. 语音分析
            val speechAnalysis = analyzeRealSpeechData(speechData, record)
            
            // 3. 互动分析
            val interactionAnalysis = analyzeRealInteractionData(interactionData, record)
            
            // 4. 内容分析
            val contentAnalysis = ContentAnalysis(
                keyTopics = extractKeyTopicsFromData(interactionData),
                sentimentTrend = extractSentimentTrendFromEmotionData(emotionData),
                topicDistribution = mapOf("直播" to interactionData.size)
            )
            
            // For content, keyTopics are up to five distinct interaction types and sentimentTrend
            // has one point per emotion sample. topicDistribution holds a single entry whose value
            // is the number of interaction rows.
            ReplayAnalysis(
                emotion = emotionAnalysis,
                speech = speechAnalysis,
                interaction = interactionAnalysis,
                content = contentAnalysis
            )
        } catch (e: CancellationException) {
            // Rethrown so a cancellation from stopAnalysis ends the coroutine instead of being
            // turned into the fallback analysis.
            throw e
        } catch (e: Exception) {
            // Any failure while reading or analysing falls back to record-level aggregates, so
            // startAnalysis still produces a report. As with no samples, the record's emotion
            // takes the whole share.
            Log.e(tag, "分析直播数据失败", e)
            // 失败时返回基础分析
            ReplayAnalysis(
                emotion = EmotionAnalysis(
                    avgEmotion = record.avgEmotion,
                    emotionDistribution = mapOf(record.avgEmotion to 1.0f),
                    emotionTrend = emptyList()
                ),
                speech = SpeechAnalysis(
                    avgSpeechRate = record.avgSpeechRate,
                    maxSpeechRate = record.avgSpeechRate,
                    minSpeechRate = record.avgSpeechRate,
                    avgVolume = record.avgVolume,
                    speechRateDistribution = mapOf("default" to 0),
                    volumeDistribution = mapOf("default" to 0)
                ),
                interaction = InteractionAnalysis(
                    viewerCount = record.viewerCount,
                    maxViewerCount = record.maxViewerCount,
                    interactionCount = record.interactionCount,
                    interactionRate = if (record.duration > 0) 
                        record.interactionCount.toFloat() / record.duration else 0f,
                    peakTimes = emptyList()
                ),
                content = ContentAnalysis(
                    keyTopics = emptyList(),
                    sentimentTrend = emptyList(),
                    topicDistribution = emptyMap()
                )
            )
        }
    }
    
    /**
     * 分析真实情绪数据
     */
    private fun analyzeRealEmotionData(emotionData: List<LiveEmotionDataEntity>, avgEmotion: String): EmotionAnalysis {
        // With no samples, the record's stored avgEmotion stands alone with a share of 1.0. The
        // trend is then empty, and so is the sentiment trend built from the same list.
        if (emotionData.isEmpty()) {
            return EmotionAnalysis(
                avgEmotion = avgEmotion,
                emotionDistribution = mapOf(avgEmotion to 1.0f),
                emotionTrend = emptyList()
            )
        }
        
        // 统计情绪分布
        val emotionCounts = emotionData.groupingBy { it.emotion }.eachCount()
        // Shares are counts over the sample total, so they sum to 1. For example, 6 happy and 4
        // neutral among 10 samples give happy 0.6 and neutral 0.4.
        val total = emotionData.size.toFloat()
        val emotionDistribution = emotionCounts.mapValues { it.value / total }
        
        // 获取情绪趋势
        val emotionTrend = emotionData.map {
            // One trend point per sample, kept in the order the DAO returned them; no sorting by
            // timestamp happens here.
            EmotionDataPoint(
                timestamp = it.timestamp,
                emotion = it.emotion,
                score = it.emotionScore
            )
        }
        
        // avgEmotion is taken from the record, not from the most frequent sample counted
        // above.
        return EmotionAnalysis(
            avgEmotion = avgEmotion,
            emotionDistribution = emotionDistribution,
            emotionTrend = emotionTrend
        )
    }
    
    /**
     * 分析真实语音数据
     */
    private fun analyzeRealSpeechData(speechData: List<LiveSpeechDataEntity>, record: LiveRecordEntity): SpeechAnalysis {
        // Without speech samples, the record's average stands in for average, maximum and minimum.
        // Each distribution becomes a single "default" entry with count 0.
        if (speechData.isEmpty()) {
            return SpeechAnalysis(
                avgSpeechRate = record.avgSpeechRate,
                maxSpeechRate = record.avgSpeechRate,
                minSpeechRate = record.avgSpeechRate,
                avgVolume = record.avgVolume,
                speechRateDistribution = mapOf("default" to 0),
                volumeDistribution = mapOf("default" to 0)
            )
        }
        
        // 计算语音率统计
        val speechRates = speechData.map { it.speechRate }
        // Rates and volumes are taken from the same rows, so both lists have the same length and
        // order.
        val volumes = speechData.map { it.volume }
        
        // 语音率分布
        val speechRateDistribution = speechRates.groupBy {
            // Rate bands are below 120, 120–159, 160–199, and 200 or more; for example, 150 falls
            // in the second band. Only bands that receive at least one sample appear as keys.
            when {
                it < 120 -> "过慢"
                it < 160 -> "正常"
                it < 200 -> "较快"
                else -> "过快"
            }
        }.mapValues { it.value.size }
        
        // 音量分布
        val volumeDistribution = volumes.groupBy {
            // Volume bands are below 50, 50–69, 70–84, and 85 or more. As with speech rate, empty
            // bands are absent from the map rather than present with 0.
            when {
                it < 50 -> "偏低"
                it < 70 -> "正常"
                it < 85 -> "偏高"
                else -> "过高"
            }
        }.mapValues { it.value.size }
        
        // The average rate and volume come from the record, while the maximum and minimum come
        // from the samples. The list is non-empty here, so maxOrNull and minOrNull return values
        // and the elvis fallbacks are not reached.
        return SpeechAnalysis(
            avgSpeechRate = record.avgSpeechRate,
            maxSpeechRate = speechRates.maxOrNull() ?: record.avgSpeechRate,
            minSpeechRate = speechRates.minOrNull() ?: record.avgSpeechRate,
            avgVolume = record.avgVolume,
            speechRateDistribution = speechRateDistribution,
            volumeDistribution = volumeDistribution
        )
    }
    
    /**
     * 分析真实互动数据
     */
    private fun analyzeRealInteractionData(interactionData: List<LiveInteractionDataEntity>, record: LiveRecordEntity): InteractionAnalysis {
        // 直播记录已有基本互动统计
        val interactionRate = if (record.duration > 0) {
            // The rate is interactions per unit of the record's duration. For example, 120
            // interactions over a duration of 3600 give about 0.0333. A zero duration gives 0
            // instead of an infinite or NaN quotient.
            record.interactionCount.toFloat() / record.duration
        } else 0f
        
        // 找出峰值时刻
        val peakTimes = interactionData
            .sortedByDescending { it.viewerCount }
            .take(5)
            .map {
                // Peaks are the five rows with the most viewers; sortedByDescending is stable, so
                // ties keep their stored order. Each row counts as one interaction, so
                // interactionCount is always 1 per peak.
                PeakTime(
                    timestamp = it.timestamp,
                    viewerCount = it.viewerCount,
                    interactionCount = 1
                )
            }
        
        return InteractionAnalysis(
            viewerCount = record.viewerCount,
            maxViewerCount = record.maxViewerCount,
            interactionCount = record.interactionCount,
            interactionRate = interactionRate,
            peakTimes = peakTimes
        )
    }
    
    /**
     * 从互动数据中提取关键话题
     */
    private fun extractKeyTopicsFromData(interactionData: List<LiveInteractionDataEntity>): List<String> {
        // Interaction types are deduplicated in first-seen order before the first five are kept.
        // With no interaction rows, the topic list is empty.
        return interactionData
            .map { it.interactionType }
            .distinct()
            .take(5)
    }
    
    /**
     * 从情绪数据中提取情感趋势
     */
    private fun extractSentimentTrendFromEmotionData(emotionData: List<LiveEmotionDataEntity>): List<SentimentPoint> {
        // Each emotion label maps to a fixed weight, which is scaled by the sample's confidence.
        // For example, "angry" at confidence 0.5 gives -0.4, and any unlisted label is weighted
        // like "neutral" at 0.5.
        return emotionData.map { data ->
            val sentiment = when (data.emotion) {
                "happy" -> 0.8f
                "neutral" -> 0.5f
                "angry" -> -0.8f
                "sad" -> -0.5f
                "surprised" -> 0.3f
                else -> 0.5f
            }
            SentimentPoint(
                timestamp = data.timestamp,
                sentiment = sentiment * data.confidence
            )
        }
    }
    
    /**
     * 分析直播记录
     */
    private suspend fun analyzeLiveRecord(record: LiveRecordEntity): ReplayAnalysis = withContext(Dispatchers.Default) {
        // 这里使用基础数据分析
        return@withContext ReplayAnalysis(
            emotion = EmotionAnalysis(
                avgEmotion = "neutral",
                emotionDistribution = emptyMap(),
                emotionTrend = emptyList()
            ),
            speech = SpeechAnalysis(
                avgSpeechRate = record.avgSpeechRate,
                maxSpeechRate = 180,
                minSpeechRate = 120,
                avgVolume = record.avgVolume,
                speechRateDistribution = emptyMap(),
                volumeDistribution = emptyMap()
            ),
            interaction = InteractionAnalysis(
                viewerCount = record.viewerCount,
                maxViewerCount = record.maxViewerCount,
                interactionCount = record.interactionCount,
                interactionRate = 0f,
                peakTimes = emptyList()
            ),
            content = ContentAnalysis(
                keyTopics = emptyList(),
                sentimentTrend = emptyList(),
                topicDistribution = emptyMap()
            )
        )
    }
    
    /**
     * 生成改进建议
     */
    private suspend fun generateRecommendations(analysis: ReplayAnalysis): List<Recommendation> = withContext(Dispatchers.Default) {
        // Rules are checked in a fixed order, so the list always lists emotion, speech,
        // interaction, audio and retention advice in that sequence, each at most once.
        val recommendations = mutableListOf<Recommendation>()
        
        // 1. 情绪建议
        if ((analysis.emotion.emotionDistribution["neutral"] ?: 0f) > 0.5f) {
            // Fires only when the neutral share is strictly above one half. With the single-entry
            // fallback distribution, that happens only if the record's avgEmotion is "neutral".
            recommendations.add(
                Recommendation(
                    type = "emotion",
                    level = "info",
                    title = "增加情绪表达",
                    description = "中性情绪占比过高，建议增加更多面部表情和语气变化",
                    action = "在讲解时多微笑，使用更多抑扬顿挫的语调"
                )
            )
        }
        
        // 2. 语音建议
        if (analysis.speech.avgSpeechRate > 180) {
            // Above 180 gives a warning and below 120 gives an info. The range 120–180 inclusive
            // adds no speech recommendation.
            recommendations.add(
                Recommendation(
                    type = "speech",
                    level = "warning",
                    title = "放慢语速",
                    description = "平均语速过快（${analysis.speech.avgSpeechRate}字/分钟），观众可能跟不上",
                    action = "在关键环节适当停顿，给观众思考时间"
                )
            )
        } else if (analysis.speech.avgSpeechRate < 120) {
            recommendations.add(
                Recommendation(
                    type = "speech",
                    level = "info",
                    title = "适当加快语速",
                    description = "平均语速较慢（${analysis.speech.avgSpeechRate}字/分钟），可能影响节奏",
                    action = "在非关键环节可以适当加快语速"
                )
            )
        }
        
        // 3. 互动建议
        if (analysis.interaction.interactionRate < 0.1) {
            // The description shows the rate times 100 with one decimal; for example, 0.0333 is
            // shown as 3.3. Any rate under 0.1 triggers this warning, including the 0 used for
            // zero-duration records.
            recommendations.add(
                Recommendation(
                    type = "interaction",
                    level = "warning",
                    title = "增加互动频率",
                    description = "互动率偏低（${String.format("%.1f", analysis.interaction.interactionRate * 100)}%）",
                    action = "每隔3-5分钟提问或引导评论，增加用户参与感"
                )
            )
        }
        
        // 4. 音量建议
        if (analysis.speech.avgVolume < 60) {
            // The same threshold of 60 also costs 10 points in calculateOverallScore, so low
            // volume lowers the score even though this entry is only an info.
            recommendations.add(
                Recommendation(
                    type = "audio",
                    level = "info",
                    title = "提高音量",
                    description = "平均音量偏低，可能影响听感",
                    action = "适当提高麦克风音量，或者说话时靠近麦克风"
                )
            )
        }
        
        // 5. 观众留存建议（基于观众变化）
        if (analysis.interaction.maxViewerCount > 0 && 
            (analysis.interaction.maxViewerCount - analysis.interaction.viewerCount).toFloat() / analysis.interaction.maxViewerCount > 0.3f) {
            // Loss is the drop from peak to current viewers, relative to the peak. For example, a
            // peak of 1000 and 600 now gives 0.4, which is above 0.3 and adds a warning. The
            // maxViewerCount check keeps the division from running with a zero peak.
            recommendations.add(
                Recommendation(
                    type = "retention",
                    level = "warning",
                    title = "提高观众留存",
                    description = "观众流失率较高，需要注意内容节奏",
                    action = "在流失高峰点增加互动或抽奖活动"
                )
            )
        }
        
        // Returned list can be empty when no rule fires; the score then loses nothing for
        // recommendation levels.
        recommendations
    }
    
    /**
     * 与练习数据对比
     */
    private suspend fun compareWithPractice(
        liveRecord: LiveRecordEntity
    ): PracticeComparison? = withContext(Dispatchers.Default) {
        // 获取最近的练习会话
        val recentSessions = practiceSessionDao.getRecentSessions()
        // The first five sessions in whatever order the DAO query returns them are used as the
        // comparison set.
        val recentPractices = recentSessions.take(5)
        
        // No practice sessions gives a null comparison in the report. This early return also keeps
        // calculateConsistencyScore from averaging an empty list.
        if (recentPractices.isEmpty()) {
            return@withContext null
        }
        
        // 计算练习数据的平均值
        val avgPracticeSpeechRate = recentPractices.map { it.avgSpeechRate }.average().toInt()
        // Averages are truncated to Int; for example, speech rates 150, 155 and 161 average 155.33
        // and become 155. The diffs are live minus practice, so a positive value means the live
        // value was higher.
        val avgPracticeVolume = recentPractices.map { it.avgVolume }.average().toInt()
        
        // 对比数据
        val comparison = PracticeComparison(
            practiceCount = recentPractices.size,
            avgPracticeSpeechRate = avgPracticeSpeechRate,
            avgPracticeVolume = avgPracticeVolume,
            liveSpeechRate = liveRecord.avgSpeechRate,
            liveVolume = liveRecord.avgVolume,
            speechRateDiff = liveRecord.avgSpeechRate - avgPracticeSpeechRate,
            volumeDiff = liveRecord.avgVolume - avgPracticeVolume,
            consistencyScore = calculateConsistencyScore(liveRecord, recentPractices)
        )
        
        // The comparison reads only the record's stored averages, not the per-sample speech rows
        // used by analyzeRealSpeechData.
        comparison
    }
    
    /**
     * 计算综合得分
     */
    private fun calculateOverallScore(
        analysis: ReplayAnalysis,
        recommendations: List<Recommendation>
    ): Int {
        // 基础分数
        var score = 100
        
        // 根据分析调整分数
        // 1. 情绪分数（满分100，中性情绪扣分）
        val neutralRatio = analysis.emotion.emotionDistribution["neutral"] ?: 0f
        // Up to 10 points are lost for a neutral share, with truncation; for example, a share of
        // 0.45 costs 4.
        score -= (neutralRatio * 10).toInt()
        
        // 2. 语速不适中扣分
        val avgSpeech = analysis.speech.avgSpeechRate
        // This uses the same 120–180 band as the speech recommendation, so a rate outside it also
        // costs another 5 through that recommendation's warning.
        if (avgSpeech < 120 || avgSpeech > 180) {
            score -= 10
        }
        
        // 3. 互动率越低扣分越多
        val interactionRate = analysis.interaction.interactionRate
        // Lower rates cost more, up to 15 points. For example, a rate of 0.0333 gives 14.5,
        // truncated to 14.
        score -= ((1 - interactionRate) * 15).toInt()
        
        // 4. 音量偏低扣分
        if (analysis.speech.avgVolume < 60) {
            // The same 60 threshold is used for the audio recommendation.
            score -= 10
        }
        
        // 5. 根据建议级别扣分
        for (rec in recommendations) {
            // Only "warning" and "critical" levels subtract; "info" entries cost nothing. As a
            // worked example, neutral share 0.6, rate 190, interaction rate 0.0333 and volume 55
            // give 100−6−10−14−10 = 60, and two warnings bring the score to 50.
            when (rec.level) {
                "warning" -> score -= 5
                "critical" -> score -= 10
            }
        }
        
        // The final value is clamped to the range 0–100, whatever the individual penalties add up
        // to.
        return maxOf(0, minOf(100, score))
    }
    
    @Deprecated(message = "使用真实互动数据计算")
    private fun calculateInteractionRate(record: LiveRecordEntity): Float {
        if (record.duration == 0L || record.viewerCount == 0) return 0f
        return record.interactionCount / (record.viewerCount * record.duration / 60f)
    }
    
    @Deprecated(message = "使用真实数据计算")
    private fun calculateConsistencyScore(
        record: LiveRecordEntity,
        practices: List<PracticeSessionEntity>
    ): Int {
        // Averages are recomputed the same way compareWithPractice computes them. The list is
        // non-empty because the caller returns null before reaching this.
        val avgPracticeSpeechRate = practices.map { it.avgSpeechRate }.average().toInt()
        val avgPracticeVolume = practices.map { it.avgVolume }.average().toInt()
        
        val speechDiff = kotlin.math.abs(record.avgSpeechRate - avgPracticeSpeechRate)
        val volumeDiff = kotlin.math.abs(record.avgVolume - avgPracticeVolume)
        
        // Half the summed absolute gaps is subtracted, using integer division. For example, a
        // speech gap of 15 (170 vs 155) and a volume gap of 5 (65 vs 60) give 100 − 20/2 = 90.
        val score = 100 - (speechDiff + volumeDiff) / 2
        return maxOf(0, minOf(100, score))
    }
    
    @Deprecated(message = "使用真实情绪数据", ReplaceWith("analyzeRealEmotionData"))
    private fun generateEmotionTrend(): List<EmotionDataPoint> {
        val trend = mutableListOf<EmotionDataPoint>()
        val baseEmotions = listOf("happy", "neutral", "sad", "angry", "surprised")
        
        for (i in 0 until 20) {
            trend.add(
                EmotionDataPoint(
                    timestamp = i * 60000L,
                    emotion = baseEmotions.random(),
                    score = (Math.random() * 100).toFloat()
                )
            )
        }
        return trend
    }
    
    @Deprecated(message = "使用真实语音数据", ReplaceWith("analyzeRealSpeechData"))
    private fun generateSpeechRateDistribution(): Map<String, Int> {
        return mapOf(
            "slow (<120)" to 15,
            "normal (120-180)" to 65,
            "fast (>180)" to 20
        )
    }
    
    @Deprecated(message = "使用真实语音数据", ReplaceWith("analyzeRealSpeechData"))
    private fun generateVolumeDistribution(): Map<String, Int> {
        return mapOf(
            "low (<60)" to 10,
            "normal (60-80)" to 70,
            "high (>80)" to 20
        )
    }
    
    @Deprecated(message = "使用真实互动数据", ReplaceWith("analyzeRealInteractionData"))
    private fun generatePeakTimes(duration: Long): List<PeakTime> {
        val peaks = mutableListOf<PeakTime>()
        val peakCount = (duration / 600000).toInt().coerceAtMost(5)
        
        for (i in 0 until peakCount) {
            peaks.add(
                PeakTime(
                    timestamp = (i + 1) * 600000L,
                    viewerCount = (Math.random() * 500 + 100).toInt(),
                    interactionCount = (Math.random() * 50 + 10).toInt()
                )
            )
        }
        return peaks
    }
    
    @Deprecated(message = "使用真实互动数据", ReplaceWith("extractKeyTopicsFromData"))
    private fun extractKeyTopics(notes: String?): List<String> {
        if (notes.isNullOrBlank()) return listOf("产品介绍", "互动问答", "活动说明")
        
        val commonTopics = listOf("产品", "价格", "互动", "活动", "优惠", "使用", "教程")
        val topics = mutableListOf<String>()
        
        commonTopics.forEach {
            if (notes.contains(it)) topics.add("${it}介绍")
        }
        
        return topics.ifEmpty { listOf("产品介绍", "互动问答", "活动说明") }
    }
    
    @Deprecated(message = "使用真实情绪数据", ReplaceWith("extractSentimentTrendFromEmotionData"))
    private fun generateSentimentTrend(): List<SentimentPoint> {
        val trend = mutableListOf<SentimentPoint>()
        for (i in 0 until 20) {
            trend.add(
                SentimentPoint(
                    timestamp = i * 60000L,
                    sentiment = (Math.random() * 2 - 1).toFloat()
                )
            )
        }
        return trend
    }
    
    @Deprecated(message = "使用真实互动数据", ReplaceWith("extractKeyTopicsFromData"))
    private fun generateTopicDistribution(): Map<String, Int> {
        return mapOf(
            "产品介绍" to 40,
            "互动问答" to 30,
            "活动说明" to 20,
            "其他" to 10
        )
    }
    
    /**
     * 停止分析
     */
    fun stopAnalysis() {
        // Cancelling the job makes its suspended DAO or withContext calls throw
        // CancellationException. Both catch blocks rethrow it, so no error or reset state is sent
        // on a stop. Nulling the fields lets the next startAnalysis pass its guard.
        currentAnalysisJob?.cancel()
        currentAnalysisJob = null
        scope?.cancel()
        scope = null
        currentReplayId = null
    }
    
    /**
     * 释放资源
     */
    fun release() {
        // Only stopAnalysis is called here, so release carries the same effects and can also be
        // called when no run is active.
        stopAnalysis()
    }
}
