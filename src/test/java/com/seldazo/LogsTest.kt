/*
 * Checks both log paths of a practice run. Records are posted as JSON lines to the server named by
 * the seldazo.logServer system property, and the app's logcat view keeps only certain tags and
 * forgets what came before a clear.
 */
package com.seldazo

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LogsTest {

    @Test
    fun practiceLogRecordsArePostedToTheLogServerThatTheSettingNames() = StubProcess("LogServer.java").use { server ->
        val setting = System.getProperty("seldazo.logServer")
        // Points logging at a local stub server; the previous value is put back in finally.
        System.setProperty("seldazo.logServer", "http://127.0.0.1:${server.port}")
        try {
            val app = AppHarness()
            app.bridge.startPractice("OPENING")
            // Waits for the start record, in which the OPENING practice appears under its display
            // name.
            val line = server.awaitLine { it.contains("开始练习") }
            app.bridge.endPractice()
            val record = JSONObject(line)
            assertEquals("PracticeManager", record.getString("tag"))
            assertEquals("INFO", record.getString("level"))
            assertEquals("开始练习: 开场讲解", record.getString("message"))
        } finally {
            System.setProperty("seldazo.logServer", setting)
        }
    }

    @Test
    fun appLogsShowTheFilteredTagsAndNothingFromBeforeAClear() {
        val app = AppHarness()
        app.bridge.startPractice("FREE")
        app.bridge.endPractice()

        val logs = app.bridge.readLogcat(200).lines().filter { it.isNotBlank() }
        assertTrue(logs.any { it.contains("PracticeManager: 练习已结束，报告已发送") })
        // Each non-blank line must carry one of the five filtered tags.
        assertTrue(logs.all { line -> listOf("NetworkLogger", "MainActivity", "CameraManager", "PracticeManager", "AudioManager").any { line.contains(it) } })

        // The bridge does not wait for logcat -c to finish
        app.bridge.clearLogcat()
        val deadline = System.currentTimeMillis() + 5_000
        // Polls for up to 5 s, and the assertion after it fails if the line outlives that.
        while (app.bridge.readLogcat(200).contains("练习已结束") && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertFalse(app.bridge.readLogcat(200).contains("练习已结束"))
    }
}
