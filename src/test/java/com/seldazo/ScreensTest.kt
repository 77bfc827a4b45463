/*
 * Opens the script library, statistics and settings screens through the bridge and checks the JSON
 * each sends back. Statistics are checked against records and sessions written straight into the
 * database between two openings, and settings against a theme set through the bridge and the JVM
 * default locale.
 */
package com.seldazo

import com.seldazo.data.AppDatabase
import com.seldazo.data.entities.LiveRecordEntity
import com.seldazo.data.entities.PracticeSessionEntity
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    @Test
    fun scriptLibrarySeedsTheDefaultsOnceAndSendsEveryStoredScript() {
        val app = AppHarness()

        app.bridge.openScriptLibrary()
        val first = app.await("practice_scripts").getJSONArray("scripts")
        assertEquals(12, first.length())
        assertEquals("欢迎新进来的宝宝们，点点关注不迷路", first.getJSONObject(0).getString("content"))

        // Opening again still gives 12 scripts, so the defaults are not seeded a second time.
        app.bridge.openScriptLibrary()
        assertEquals(12, app.await("practice_scripts", after = app.messages.size).getJSONArray("scripts").length())
    }

    @Test
    fun statisticsCountAndAverageTheStoredLivesAndPractices() {
        val app = AppHarness()
        app.bridge.openStatistics()
        val empty = app.await("statistics")
        assertEquals(0, empty.getInt("liveCount"))
        // With no sessions stored the average practice score comes out as 0.0.
        assertEquals(0.0, empty.getDouble("avgPracticeScore"), 1e-9)

        val database = AppDatabase.getInstance(app.activity)
        runBlocking {
            // Durations 100 + 200 give 300, reminder counts 2 and 4 average 3.0, and practice
            // scores 60 and 80 average 70.0.
            database.liveRecordDao().insertRecord(LiveRecordEntity(startTime = 0, endTime = 100_000, duration = 100, reminderCount = 2))
            database.liveRecordDao().insertRecord(LiveRecordEntity(startTime = 0, endTime = 200_000, duration = 200, reminderCount = 4))
            listOf(60, 80).forEach {
                database.practiceSessionDao().insertSession(
                    PracticeSessionEntity(0, "自由练习", 0, 1000, 1000, "happy", 120, 70, it, "[]")
                )
            }
        }

        app.bridge.openStatistics()
        val statistics = app.await("statistics", after = app.messages.size)
        assertEquals(2, statistics.getInt("liveCount"))
        assertEquals(300, statistics.getLong("totalDuration"))
        assertEquals(3.0, statistics.getDouble("avgReminderCount"), 1e-9)
        assertEquals(2, statistics.getInt("practiceCount"))
        assertEquals(70.0, statistics.getDouble("avgPracticeScore"), 1e-9)
    }

    @Test
    fun settingsSendThemeAccentLanguageAndVersion() {
        // The language field follows the default locale, so this gives "ja".
        Locale.setDefault(Locale.JAPAN)
        val app = AppHarness()
        app.bridge.setThemeMode("dark")

        app.bridge.openSettings()
        val settings = app.await("settings")
        assertEquals("dark", settings.getString("themeMode"))
        // No accent was set, so the default colour comes back.
        assertEquals("#3b82f6", settings.getString("accentColor"))
        assertEquals("ja", settings.getString("language"))
        assertEquals("1.10.6", settings.getString("versionName"))
    }
}
