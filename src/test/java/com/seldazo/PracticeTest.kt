/*
 * Feeds the practice mode synthetic camera frames through the shadow camera and audio from
 * PacedAudio, then checks the messages the page receives: scenario, camera status and errors,
 * per-frame emotion, audio stats and the closing report, and that a finished session is stored in
 * the database. A front-facing camera is registered before each test so the practice manager has
 * one to open. The practise helper runs one whole session and returns its report, which lets one
 * harness run several sessions in a row.
 */
package com.seldazo

import android.hardware.Camera
import com.seldazo.data.AppDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class PracticeTest {

    @Before
    fun frontCamera() {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
    }

    /**
     * Reaches the live Camera by reflection through practiceManager and its cameraManager, so
     * frames can be pushed through the shadow's preview callback.
     */
    private fun AppHarness.camera() =
        activity.privateField("practiceManager")!!.privateField("cameraManager")!!.privateField("camera") as Camera

    /** One NV21 preview frame of even grey [luma]. */
    private fun AppHarness.frame(luma: Int) {
        val size = camera().parameters.previewSize
        val pixels = size.width * size.height
        // NV21 puts width*height luma bytes first and half as many interleaved chroma bytes after,
        // so a 640x480 preview takes 307200 + 153600 bytes; chroma 128 keeps the frame colourless,
        // so only luma varies between frames.
        shadowOf(camera()).invokePreviewCallback(ByteArray(pixels * 3 / 2) { if (it < pixels) luma.toByte() else 128.toByte() })
        drain()
    }

    /** Practises with [lumas] as frames and waits for an audio buffer; returns the report. */
    private fun AppHarness.practise(lumas: List<Int>): org.json.JSONObject {
        // Taking the message count before starting makes both awaits skip audio stats and reports
        // left from an earlier session on the same harness.
        val start = messages.size
        bridge.startPractice("FREE")
        drain()
        lumas.forEach { frame(it) }
        await("practice_audio_stats", after = start)
        bridge.endPractice()
        return await("practice_report", after = start)
    }

    private fun recommendations(report: org.json.JSONObject) =
        report.getJSONArray("recommendations").let { array -> List(array.length()) { array.getString(it) } }

    @Test
    fun practiceSendsEmotionPerFrameAndAudioStatsThenReportsAndStoresTheSession() {
        val app = AppHarness(PacedAudio(squareWave(19000)))

        // An unknown scenario name still starts a free practice, and only a stopped camera status
        // is sent before any frame arrives.
        app.bridge.startPractice("NOT_A_SCENARIO")
        app.drain()
        assertEquals("自由练习", app.ofType("practice_scenario").single().getString("scenario"))
        assertEquals(listOf("stopped"), app.ofType("camera_status").map { it.getString("status") })

        app.frame(200)
        app.frame(20)
        // The first frame flips the status to running; the bright frame is read as happy and the
        // dark one as sad.
        assertEquals(listOf("stopped", "running"), app.ofType("camera_status").map { it.getString("status") })
        assertEquals(listOf("happy", "sad"), app.ofType("practice_emotion").map { it.getString("emotion") })
        assertEquals(69, app.await("practice_audio_stats").getInt("volume"))
        // Frames arrived before the 3 s mark, so advancing past it raises no camera error, unlike
        // the next test.
        app.advance(3100)
        assertTrue(app.ofType("camera_error").isEmpty())
        Thread.sleep(11_000) // unbroken speech across the whole 10 s rate window

        app.bridge.endPractice()
        val report = app.await("practice_report")
        assertEquals(69, report.getInt("avgVolume"))
        assertEquals(240, report.getInt("avgSpeechRate"))
        val dao = AppDatabase.getInstance(app.activity).practiceSessionDao()
        val session = eventually { dao.getRecentSessions().ifEmpty { null } }.single()
        assertEquals("自由练习", session.scenario)
        assertEquals(report.getInt("overallScore"), session.overallScore)
        assertEquals(report.getString("avgEmotion"), session.avgEmotion)
    }

    @Test
    fun noFrameWithinThreeSecondsReportsACameraErrorAndStoppedCamera() {
        val app = AppHarness()
        app.bridge.startPractice("OPENING")
        app.advance(2900)
        assertTrue(app.ofType("camera_error").isEmpty())
        app.advance(200)

        val cameraMessages = app.messages.filter { it.getString("type").startsWith("camera_") }
        // With no frame by the 3 s mark the page gets an error between the starting status and a
        // final stopped status.
        assertEquals(listOf("camera_status", "camera_error", "camera_status"), cameraMessages.map { it.getString("type") })
        assertEquals("stopped", cameraMessages.last().getString("status"))
    }

    @Test
    fun reportScoresAndAdviceFollowTheEmotionsAndTheVolume() {
        // pattern is a var on PacedAudio, so each session below reuses this harness with different
        // audio.
        val audio = PacedAudio(ByteArray(0))
        val app = AppHarness(audio)

        // Sad and silent: emotion 50, speech 50 (no rate yet), volume 50
        val quiet = app.practise(listOf(30))
        assertEquals("sad", quiet.getString("avgEmotion"))
        assertEquals(50, quiet.getInt("overallScore"))
        assertEquals(listOf("情绪偏低，建议提高热情，增加互动", "语速偏慢，可以适当加快节奏", "音量偏小，建议提高音量"), recommendations(quiet))

        // Neutral and loud: volume above 90 scores 50
        audio.pattern = squareWave(32000)
        val loud = app.practise(listOf(80))
        assertEquals(100, loud.getInt("avgVolume"))
        assertEquals(50, loud.getInt("overallScore"))
        assertEquals(listOf("情绪平稳，可以适当增加感染力", "语速偏慢，可以适当加快节奏", "音量偏大，注意控制音量"), recommendations(loud))

        // One happy frame in four: emotion 25 + 50; volume 69 scores 90
        audio.pattern = squareWave(19000)
        val mixed = app.practise(listOf(200, 30, 30, 30))
        assertEquals("sad", mixed.getString("avgEmotion"))
        // Integer division turns 215 / 3 into an overall score of 71, and the volume advice drops
        // out at volume 69.
        assertEquals((75 + 50 + 90) / 3, mixed.getInt("overallScore"))
        assertEquals(listOf("情绪偏低，建议提高热情，增加互动", "语速偏慢，可以适当加快节奏"), recommendations(mixed))
    }
}
