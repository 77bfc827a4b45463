/*
 * Runs a live-session reminder mode: startReminder resets the counters and buffers, registers the
 * rules and starts two coroutines on the default dispatcher, one for timed reminders and one that
 * records a speech sample every five seconds. Each reminder, timed or manual, goes out as an Alert
 * through the bridge, is spoken by the TTS engine and is followed by one built-in script
 * recommendation. While isReminding is set, interaction, emotion and speech inputs are buffered in
 * memory with timestamps relative to the session start. stopReminder clears the flag, cancels both
 * jobs and launches an IO save that inserts a summary record and then writes each buffer under the
 * returned record id.
 */
package com.seldazo.manager

import android.content.Context
import android.util.Log
import com.seldazo.bridge.BridgeInvoker
import com.seldazo.data.AppDatabase
import com.seldazo.data.LiveEmotionDataDao
import com.seldazo.data.LiveInteractionDataDao
import com.seldazo.data.LiveRecordDao
import com.seldazo.data.LiveSpeechDataDao
import com.seldazo.data.entities.LiveEmotionDataEntity
import com.seldazo.data.entities.LiveInteractionDataEntity
import com.seldazo.data.entities.LiveRecordEntity
import com.seldazo.data.entities.LiveSpeechDataEntity
import com.seldazo.models.Alert
import com.seldazo.models.ReminderRule
import com.seldazo.models.ReminderType
import com.seldazo.models.Script
import com.seldazo.models.SpeechPriority
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 提醒管理器
 *
 * 管理提醒调度、定时提醒、手动提醒应用逻辑
 * 收集和保存直播数据到数据库
 */
class ReminderManager(
    private val context: Context,
    private val ttsEngine: TTSEngine,
    private val bridgeInvoker: BridgeInvoker
) {
    private val tag = "ReminderManager"

    private var periodicReminderJob: Job? = null
    private var dataCollectionJob: Job? = null  // 数据收集Job
    /**
     * Shared between the caller's thread and the coroutine loops, which check it after each delay
     * so a stop during the wait skips the pending reminder or sample.
     */
    private val isReminding = AtomicBoolean(false)
    private var liveStartTime: Long = 0L
    /**
     * Stays 0 while a session runs, so every buffered entry carries 0 until the save copies it
     * under the inserted record's id.
     */
    private var currentLiveRecordId: Int = 0  // 当前直播记录ID
    private var reminderCount: Int = 0

    /**
     * Not reset by startReminder, so a new session starts from the last reported count until
     * updateViewerCount is called again.
     */
    private var currentViewerCount: Int = 0
    private var maxViewerCount: Int = 0
    private var totalInteractions: Int = 0

    // 数据缓冲
    private val emotionDataList = mutableListOf<LiveEmotionDataEntity>()
    /**
     * Filled every five seconds by the collection loop and read by saveLiveRecordToDatabase for
     * the average speech rate and volume.
     */
    private val speechDataList = mutableListOf<LiveSpeechDataEntity>()
    private val interactionDataList = mutableListOf<LiveInteractionDataEntity>()

    // 提醒规则
    private val reminderRules = mutableMapOf<ReminderType, ReminderRule>()

    // 话术列表
    private val builtInScripts = listOf(
        Script(1, "欢迎新进来的宝宝们，点点关注不迷路", "开场"),
        Script(2, "有没有宝宝喜欢这个颜色的？喜欢的扣1", "互动"),
        Script(3, "这个价格只有今天有，明天就恢复原价了", "促单"),
        Script(4, "3、2、1，上链接", "通用"),
        Script(5, "感谢这位宝宝的信任，已经为您安排发货", "感谢"),
        Script(6, "还剩最后5单，错过今天就没有这个价格了", "逼单")
    )

    // 数据DAO
    private val liveRecordDao: LiveRecordDao by lazy {
        // Each DAO is fetched from the database only on first use, which happens inside the IO
        // save coroutine.
        AppDatabase.getInstance(context).liveRecordDao()
    }
    private val liveEmotionDataDao: LiveEmotionDataDao by lazy {
        AppDatabase.getInstance(context).liveEmotionDataDao()
    }
    private val liveSpeechDataDao: LiveSpeechDataDao by lazy {
        AppDatabase.getInstance(context).liveSpeechDataDao()
    }
    private val liveInteractionDataDao: LiveInteractionDataDao by lazy {
        AppDatabase.getInstance(context).liveInteractionDataDao()
    }

    /**
     * 开始提醒模式
     */
    fun startReminder(rules: List<ReminderRule>) {
        // A second start while running only logs and returns, keeping the existing jobs, rules and
        // buffers.
        if (isReminding.get()) {
            Log.w(tag, "提醒已在进行中")
            return
        }

        isReminding.set(true)
        liveStartTime = System.currentTimeMillis()
        reminderCount = 0
        currentLiveRecordId = 0
        maxViewerCount = 0
        totalInteractions = 0
        emotionDataList.clear()
        speechDataList.clear()
        interactionDataList.clear()

        // 设置提醒规则
        rules.forEach { rule ->
            reminderRules[ReminderType.valueOf(rule.type)] = rule
        }

        // 启动定时提醒
        startPeriodicReminder()

        // 启动数据收集（模拟数据）
        startDataCollection()

        bridgeInvoker.sendReminderStatus(true)
        Log.d(tag, "提醒模式已启动")
    }

    /**
     * 启动定时提醒
     */
    private fun startPeriodicReminder() {
        // Without a PERIODIC rule the fallback uses an interval of 30, read as minutes below.
        val rule = reminderRules[ReminderType.PERIODIC]
            ?: ReminderRule("PERIODIC", "定时提醒", "记得多和粉丝互动哦", 30)

        periodicReminderJob = CoroutineScope(Dispatchers.Default).launch {
            while (isActive && isReminding.get()) {
                // Minutes converted to milliseconds, for example 30 * 60 * 1000L = 1,800,000 ms;
                // the wait comes before the first reminder, so nothing fires at session start.
                val intervalMs = rule.interval * 60 * 1000L
                delay(intervalMs)

                if (isReminding.get()) {
                    triggerPeriodicReminder()
                }
            }
        }
    }

    /**
     * 触发定时提醒
     */
    private fun triggerPeriodicReminder() {
        reminderCount++

        val elapsedMinutes = (System.currentTimeMillis() - liveStartTime) / (1000 * 60)
        // Integer division truncates, so 95 minutes 59 seconds gives 95, which selects the text
        // for less than 120 minutes.
        val reminderContent = generatePeriodicReminder(elapsedMinutes.toInt())

        val alert = Alert(
            id = System.currentTimeMillis().toString(),
            type = "PERIODIC",
            level = "INFO",
            title = "定时提醒",
            message = reminderContent,
            timestamp = System.currentTimeMillis()
        )

        bridgeInvoker.sendReminder(alert)
        ttsEngine.speak(reminderContent, SpeechPriority.NORMAL)

        recommendScripts("互动")
        Log.d(tag, "定时提醒: ${reminderContent}")
    }

    /**
     * 触发手动提醒
     */
    fun triggerManualReminder(type: ReminderType) {
        // A stored rule for the type wins; otherwise a fixed title and content per type are used,
        // and every other type falls back to a custom rule.
        val rule = reminderRules[type] ?: when (type) {
            ReminderType.INTERACTION -> ReminderRule("INTERACTION", "互动提醒", "记得和粉丝互动哦")
            ReminderType.LINK -> ReminderRule("LINK", "上链接提醒", "该上链接了")
            ReminderType.PRICE -> ReminderRule("PRICE", "改价提醒", "可以考虑改价了")
            else -> ReminderRule("CUSTOM", "自定义提醒", "自定义提醒")
        }

        reminderCount++

        val alert = Alert(
            id = System.currentTimeMillis().toString(),
            type = type.name,
            level = "INFO",
            title = rule.title,
            message = rule.content,
            timestamp = System.currentTimeMillis()
        )

        bridgeInvoker.sendReminder(alert)
        ttsEngine.speak(rule.content, SpeechPriority.NORMAL)

        // The category only picks which built-in script is recommended; LINK maps to the script
        // with id 3.
        val category = when (type) {
            ReminderType.INTERACTION -> "互动"
            ReminderType.LINK -> "促单"
            ReminderType.PRICE -> "逼单"
            else -> "通用"
        }
        recommendScripts(category)

        Log.d(tag, "手动提醒: ${rule.title}")
    }

    /**
     * 生成定时提醒内容
     */
    private fun generatePeriodicReminder(elapsedMinutes: Int): String {
        // Branches are checked in order, so each band covers 30 minutes: 45 minutes gives the
        // second message and 120 or more the last.
        return when {
            elapsedMinutes < 30 -> "直播进行中，记得多和粉丝互动哦"
            elapsedMinutes < 60 -> "直播过半，可以考虑上链接了"
            elapsedMinutes < 90 -> "直播接近尾声，开始逼单促单吧"
            elapsedMinutes < 120 -> "直播超时了，注意控制时间"
            else -> "直播时间很长了，注意休息"
        }
    }

    /**
     * 推荐话术
     */
    private fun recommendScripts(category: String) {
        // Only the first match is sent, and each built-in category has exactly one script; a
        // category with no script sends nothing.
        val scripts = builtInScripts.filter { it.category == category }
        if (scripts.isNotEmpty()) {
            bridgeInvoker.sendScriptRecommendation(scripts[0])
        }
    }

    /**
     * 获取话术列表
     */
    fun getScripts(category: String = ""): List<Script> {
        // An empty category returns the full list; any other value returns only exact matches,
        // which can be empty.
        return if (category.isEmpty()) {
            builtInScripts
        } else {
            builtInScripts.filter { it.category == category }
        }
    }

    /**
     * 停止提醒模式
     */
    fun stopReminder() {
        if (!isReminding.get()) {
            return
        }

        // Cleared before the jobs are cancelled so that neither loop starts another pass.
        isReminding.set(false)

        periodicReminderJob?.cancel()
        periodicReminderJob = null

        dataCollectionJob?.cancel()
        dataCollectionJob = null

        // 保存剩余数据
        saveLiveRecordToDatabase()

        bridgeInvoker.sendReminderStatus(false)

        Log.d(tag, "提醒模式已停止，总提醒次数: $reminderCount")
    }

    /**
     * 更新观众数量
     */
    fun updateViewerCount(count: Int) {
        currentViewerCount = count
        // The peak is reset to 0 at each start and only rises, so it records the highest count
        // reported during the session.
        if (count > maxViewerCount) {
            maxViewerCount = count
        }
    }

    /**
     * 添加互动
     */
    fun addInteraction() {
        // Counted even outside a session, but an entry is buffered only while reminding, always
        // with type "comment".
        totalInteractions++

        if (isReminding.get()) {
            val interactionData = LiveInteractionDataEntity(
                id = 0,
                liveRecordId = currentLiveRecordId,
                timestamp = System.currentTimeMillis() - liveStartTime,
                viewerCount = currentViewerCount,
                interactionType = "comment"
            )
            interactionDataList.add(interactionData)
        }
    }

    /**
     * 记录情绪数据
     */
    fun recordEmotionData(emotion: String, score: Float, confidence: Float) {
        // Calls outside a session are dropped; the timestamp is milliseconds since liveStartTime.
        if (isReminding.get()) {
            val emotionData = LiveEmotionDataEntity(
                id = 0,
                liveRecordId = currentLiveRecordId,
                timestamp = System.currentTimeMillis() - liveStartTime,
                emotion = emotion,
                emotionScore = score,
                confidence = confidence
            )
            emotionDataList.add(emotionData)
        }
    }

    /**
     * 记录语速数据
     */
    fun recordSpeechData(speechRate: Int, volume: Int, pauseCount: Int) {
        if (isReminding.get()) {
            val speechData = LiveSpeechDataEntity(
                id = 0,
                liveRecordId = currentLiveRecordId,
                timestamp = System.currentTimeMillis() - liveStartTime,
                speechRate = speechRate,
                volume = volume,
                pauseCount = pauseCount
            )
            speechDataList.add(speechData)
        }
    }

    /**
     * 启动数据收集（模拟数据）
     */
    private fun startDataCollection() {
        dataCollectionJob = CoroutineScope(Dispatchers.Default).launch {
            while (isActive && isReminding.get()) {
                delay(5000) // 每5秒收集一次数据
                if (isReminding.get()) {
                    // 模拟收集语速数据
                    collectSampleData()
                }
            }
        }
    }

    /**
     * 收集样本数据（模拟）
     */
    private fun collectSampleData() {
        // 使用随机生成的模拟数据
        val sampleSpeechRate = 180 + (Math.random() * 60).toInt()
        // Samples fall in fixed ranges: speech rate 180 to 239, volume 50 to 79 and pause count 0
        // to 2.
        val sampleVolume = 50 + (Math.random() * 30).toInt()
        val samplePauseCount = (Math.random() * 3).toInt()

        recordSpeechData(sampleSpeechRate, sampleVolume, samplePauseCount)
    }

    /**
     * 保存情绪数据批次
     */
    private suspend fun saveEmotionDataBatch() {
        // An empty buffer skips the insert; on failure the entries stay buffered because clear is
        // never reached.
        if (emotionDataList.isEmpty()) return

        try {
            // The insert gets copies of the buffered entries under the saved record's id. The
            // buffer is cleared only after the insert succeeds.
            liveEmotionDataDao.insertEmotionDataBatch(emotionDataList.map { it.copy(liveRecordId = currentLiveRecordId) })
            emotionDataList.clear()
            Log.d(tag, "情绪数据批次已保存")
        } catch (e: Exception) {
            Log.e(tag, "保存情绪数据失败", e)
        }
    }

    /**
     * 保存语音数据批次
     */
    private suspend fun saveSpeechDataBatch() {
        if (speechDataList.isEmpty()) return

        try {
            // Same pattern as the emotion batch: copies carry the current record id, and the
            // buffer is cleared only after a successful insert.
            liveSpeechDataDao.insertSpeechDataBatch(speechDataList.map { it.copy(liveRecordId = currentLiveRecordId) })
            speechDataList.clear()
            Log.d(tag, "语音数据批次已保存")
        } catch (e: Exception) {
            Log.e(tag, "保存语音数据失败", e)
        }
    }

    /**
     * 保存互动数据批次
     */
    private suspend fun saveInteractionDataBatch() {
        if (interactionDataList.isEmpty()) return

        try {
            // Interaction entries are saved the same way, keeping the buffer if the insert throws.
            liveInteractionDataDao.insertInteractionDataBatch(interactionDataList.map { it.copy(liveRecordId = currentLiveRecordId) })
            interactionDataList.clear()
            Log.d(tag, "互动数据批次已保存")
        } catch (e: Exception) {
            Log.e(tag, "保存互动数据失败", e)
        }
    }

    /**
     * 保存直播记录到数据库
     */
    private fun saveLiveRecordToDatabase() {
        val duration = System.currentTimeMillis() - liveStartTime
        // Whole seconds by truncation, for example 125,900 ms gives 125.
        val durationSeconds = duration / 1000

        // Averages are taken from the buffers at stop time and truncated; speech rates 180, 200
        // and 211 average 197.
        val avgSpeechRate = if (speechDataList.isNotEmpty()) {
            speechDataList.map { it.speechRate }.average().toInt()
        } else 0

        val avgVolume = if (speechDataList.isNotEmpty()) {
            speechDataList.map { it.volume }.average().toInt()
        } else 0

        // 分析主要情绪
        val avgEmotion = if (emotionDataList.isNotEmpty()) {
            // Picks the emotion label with the most entries, for example three "happy" and two
            // "calm" give "happy"; no entries gives "neutral".
            emotionDataList.groupingBy { it.emotion }
                .eachCount()
                .maxByOrNull { it.value }?.key ?: "neutral"
        } else "neutral"

        // The summary is built synchronously before the coroutine launches, so it reflects the
        // counters at the moment of the stop.
        val record = LiveRecordEntity(
            0,
            liveStartTime,
            System.currentTimeMillis(),
            durationSeconds,
            reminderCount,
            "",
            "直播记录",
            avgSpeechRate,
            avgVolume,
            avgEmotion,
            currentViewerCount,
            maxViewerCount,
            totalInteractions
        )

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The row id returned as Long is narrowed to Int. It is stored before the batches
                // are saved, and each buffered sample is saved under it.
                val recordId = liveRecordDao.insertRecord(record).toInt()
                // Stored before the batch saves because each batch copies its entries with this
                // id.
                currentLiveRecordId = recordId
                Log.d(tag, "直播记录已保存，ID: $recordId")

                // 保存本场缓存的全部样本
                saveEmotionDataBatch()
                // The batches run one after another in this coroutine; a failure in one is caught
                // inside it and does not stop the next.
                saveSpeechDataBatch()
                saveInteractionDataBatch()

                Log.d(tag, "所有直播数据已保存完成")
            } catch (e: Exception) {
                Log.e(tag, "保存直播记录失败", e)
            }
        }
    }

    /**
     * 设置直播标题
     */
    fun setLiveTitle(title: String) {
    }

    /**
     * 获取直播时长
     */
    fun getDuration(): Long {
        // Elapsed milliseconds while a session runs; once stopped it reports 0, not the last
        // duration.
        return if (isReminding.get()) {
            System.currentTimeMillis() - liveStartTime
        } else {
            0L
        }
    }

    /**
     * 获取提醒次数
     */
    fun getReminderCount(): Int = reminderCount

    /**
     * 释放资源
     */
    fun release() {
        // Delegates to stopReminder, which does nothing when no session is running.
        stopReminder()
    }
}
