/*
 * Covers the reminder session, manual and periodic reminders, the live-record list and the replay
 * analysis. Sessions and replays are driven through the bridge, while records, speech samples and
 * emotion data are read from or written straight to the Room DAOs, so each replay assertion checks
 * against known stored values. ttsReady completes the shadow text-to-speech init so reminders get
 * spoken, and record builds a live record whose rates, audience and interactions the scoring test
 * varies.
 */
package com.seldazo

import android.speech.tts.TextToSpeech
import com.seldazo.data.AppDatabase
import com.seldazo.data.entities.LiveEmotionDataEntity
import com.seldazo.data.entities.LiveRecordEntity
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class ReminderReplayTest {

    private fun spokenText(): List<String> = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    /**
     * Returns the harness itself, so the call chains straight onto the constructor.
     */
    private fun AppHarness.ttsReady() = also {
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    /**
     * Duration is in seconds and the times in milliseconds: endTime 1_000_000 with the default 600
     * gives a start of 400_000. The title embeds endTime, so the list test can tell records apart
     * by their order.
     */
    private fun record(endTime: Long, duration: Long = 600, speechRate: Int = 150, volume: Int = 70, viewers: Int = 100,
                       maxViewers: Int = 100, interactions: Int = 1200) =
        LiveRecordEntity(0, endTime - duration * 1000, endTime, duration, 3, "", "直播$endTime", speechRate, volume,
            "happy", viewers, maxViewers, interactions)

    @Test
    fun reminderSessionStoresItsSampledRecordWhichTheListAndTheReplayShow() {
        val app = AppHarness()
        val database = AppDatabase.getInstance(app.activity)

        // Truncated JSON makes startReminder send an error whose message starts with the failure
        // prefix, and no reminding status is sent for it.
        app.bridge.startReminder("[\n{\"type\": \"PERIODIC\"")
        assertTrue(app.await("error").getString("message").startsWith("启动提醒失败: "))
        // An empty rule list is still accepted and starts a session.
        app.bridge.startReminder("[]")
        app.drain()
        assertTrue(app.ofType("reminder_status").single().getBoolean("isReminding"))
        Thread.sleep(6500) // one speech sample every 5 s
        app.bridge.endLive()
        app.drain()
        assertFalse(app.ofType("reminder_status").last().getBoolean("isReminding"))

        // The record and its samples are read through eventually, with null standing for nothing
        // stored yet.
        val record = eventually { database.liveRecordDao().getRecentRecords().singleOrNull() }
        val samples = eventually { database.liveSpeechDataDao().getSpeechDataByLiveRecord(record.id).ifEmpty { null } }
        assertEquals(1, samples.size)
        // With a single sample the record's averages equal that sample's rate and volume.
        assertEquals(samples[0].speechRate, record.avgSpeechRate)
        assertEquals(samples[0].volume, record.avgVolume)

        app.bridge.getLiveRecords()
        val listed = app.await("live_records").getJSONArray("records").getJSONObject(0)
        assertEquals(record.id, listed.getInt("id"))
        assertEquals(record.avgSpeechRate, listed.getInt("avgSpeechRate"))

        app.bridge.startAnalysis(record.id.toString())
        val report = app.await("replay_report")
        assertEquals(listOf(0, 50, 100), app.ofType("replay_state").map { it.getInt("progress") })
        assertEquals(record.avgVolume, report.getJSONObject("speech").getInt("avgVolume"))
        assertFalse(report.getBoolean("hasComparison"))

        // Storing one practice session is what turns hasComparison on when the same record is
        // analysed again.
        app.bridge.startPractice("FREE")
        app.bridge.endPractice()
        eventually { database.practiceSessionDao().getRecentSessions().firstOrNull() }
        app.bridge.stopAnalysis()
        // before marks the message index, so the first report is not read a second time.
        val before = app.messages.size
        app.bridge.startAnalysis(record.id.toString())
        assertTrue(app.await("replay_report", after = before).getBoolean("hasComparison"))
    }

    @Test
    fun periodicRuleRemindsAfterItsIntervalSpeaksAndRecommendsAScript() {
        val app = AppHarness().ttsReady()
        app.bridge.startReminder("""[{"type": "PERIODIC", "title": "定时提醒", "content": "记得互动", "interval": 1}]""")

        // The interval of 1 has to elapse before the first reminder, hence the 70 s wait; the
        // message sent and spoken is a fixed text, not the rule's content.
        val reminder = app.await("reminder", timeoutMs = 70_000)
        app.bridge.stopReminder()
        assertEquals("PERIODIC", reminder.getString("alertType"))
        assertEquals("直播进行中，记得多和粉丝互动哦", reminder.getString("message"))
        assertEquals(listOf("直播进行中，记得多和粉丝互动哦"), spokenText())
        assertEquals("互动", app.await("script_recommendation").getString("category"))
    }

    @Test
    fun manualReminderUsesTheRuleOrTheDefaultAndRecommendsItsCategory() {
        val app = AppHarness().ttsReady()

        // With no rules set, LINK uses its default title and recommends the 促单 category.
        app.bridge.triggerReminder("LINK")
        app.drain()
        assertEquals("上链接提醒", app.ofType("reminder").last().getString("title"))
        assertEquals("促单", app.ofType("script_recommendation").last().getString("category"))

        // A PRICE rule overrides the title, and its content is the text that is spoken.
        app.bridge.startReminder("""[{"type": "PRICE", "title": "降价啦", "content": "现在改价"}]""")
        app.bridge.triggerReminder("PRICE")
        app.drain()
        assertEquals("降价啦", app.ofType("reminder").last().getString("title"))
        assertEquals("逼单", app.ofType("script_recommendation").last().getString("category"))

        // An unrecognised type falls back to a custom reminder with the 通用 category; all three
        // manual reminders are spoken in the order triggered.
        app.bridge.triggerReminder("SOMETHING_ELSE")
        app.drain()
        app.bridge.stopReminder()
        assertEquals("自定义提醒", app.ofType("reminder").last().getString("title"))
        assertEquals("通用", app.ofType("script_recommendation").last().getString("category"))
        assertEquals(listOf("该上链接了", "现在改价", "自定义提醒"), spokenText())
    }

    @Test
    fun liveRecordsComeNewestFirstAndAtMostTen() {
        val app = AppHarness()
        val dao = AppDatabase.getInstance(app.activity).liveRecordDao()
        // End times run from 1_000_000 to 11_000_000; the list leaves out the oldest and returns
        // the other ten from the latest down.
        runBlocking { (1..11).forEach { dao.insertRecord(record(endTime = it * 1_000_000L)) } }

        app.bridge.getLiveRecords()
        val records = app.await("live_records").getJSONArray("records")
        assertEquals(10, records.length())
        assertEquals((11 downTo 2).map { "直播${it * 1_000_000L}" }, List(10) { records.getJSONObject(it).getString("title") })
    }

    @Test
    fun replayScoreAdviceAndDistributionFollowTheRecordAndItsSamples() {
        // Even under a German default locale the interaction rate must read 0.05 with a dot.
        Locale.setDefault(Locale.GERMANY) // a decimal comma
        val app = AppHarness()
        val database = AppDatabase.getInstance(app.activity)
        // Slow, quiet, 0.05 interactions a second, 40% of the peak audience gone, 60% neutral
        val weak = runBlocking {
            // 30 interactions over the default 600 s give 0.05 a second, and 120 viewers of a 200
            // peak means 40% of the audience left.
            database.liveRecordDao().insertRecord(record(1_000_000, speechRate = 100, volume = 50, viewers = 120,
                maxViewers = 200, interactions = 30)).toInt()
        }
        runBlocking {
            database.liveEmotionDataDao().insertEmotionDataBatch(List(10) {
                // Six of the ten samples are neutral and four happy, which gives the 0.6 and 0.4
                // distribution checked below.
                LiveEmotionDataEntity(0, weak, it * 1000L, if (it < 6) "neutral" else "happy", 0.5f, 0.9f)
            })
        }
        // The strong record keeps the defaults: rate 150, volume 70, no viewers lost and 1200
        // interactions in 600 s, 2 a second, which scores 100 with no advice.
        val strong = runBlocking { database.liveRecordDao().insertRecord(record(2_000_000)).toInt() }

        app.bridge.startAnalysis(weak.toString())
        val weakReport = app.await("replay_report")
        // The six deductions bring the score to 50, and the five recommendations come in the order
        // emotion, speech, interaction, audio, retention.
        assertEquals(100 - 6 - 10 - 14 - 10 - 5 - 5, weakReport.getInt("overallScore"))
        val advice = weakReport.getJSONArray("recommendations")
        assertEquals(listOf("emotion", "speech", "interaction", "audio", "retention"),
            List(advice.length()) { advice.getJSONObject(it).getString("type") })
        val distribution = weakReport.getJSONObject("emotion").getJSONObject("distribution")
        assertEquals(0.6, distribution.getDouble("neutral"), 1e-6)
        assertEquals(0.4, distribution.getDouble("happy"), 1e-6)
        assertEquals("0.05", weakReport.getJSONObject("interaction").get("interactionRate").toString())

        app.bridge.stopAnalysis()
        val before = app.messages.size
        app.bridge.startAnalysis(strong.toString())
        val strongReport = app.await("replay_report", after = before)
        assertEquals(100, strongReport.getInt("overallScore"))
        assertEquals(0, strongReport.getJSONArray("recommendations").length())
    }

    @Test
    fun aNonNumericOrUnknownRecordIdGivesThePageAnError() {
        val app = AppHarness()

        app.bridge.startAnalysis("abc")
        assertEquals("无效的记录ID", app.await("replay_error").getString("message"))
        app.bridge.startAnalysis("999")
        assertEquals("直播记录不存在", app.await("replay_error", after = app.messages.size).getString("message"))
        // Neither the bad nor the unknown id sends any progress state.
        assertTrue(app.ofType("replay_state").isEmpty())
    }
}
