/*
 * Drives the page-facing bridge of a fresh AppHarness under Robolectric and checks what each call
 * changes: the camera surface and web view background, the shadow text-to-speech queue, version
 * and update replies, persisted theme and accent, and stored page data. Some effects are asserted
 * only after app.drain(), while the preview visibility is read straight after its call.
 */
package com.seldazo

import android.graphics.Color
import android.speech.tts.TextToSpeech
import android.view.SurfaceView
import android.view.View
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class PageJobsTest {

    @Test
    fun cameraPreviewIsShownHiddenAndSeenThroughThePage() {
        val app = AppHarness()
        val surfaceView = app.activity.findViewById<SurfaceView>(R.id.surfaceView)

        // showCameraPreview and hideCameraPreview change the surface visibility at once, so no
        // drain sits between call and assertion; the background colour checks below are made only
        // after a drain.
        app.bridge.showCameraPreview()
        assertEquals(View.VISIBLE, surfaceView.visibility)
        app.bridge.setCameraPreviewTransparent(true)
        app.drain()
        assertEquals(Color.TRANSPARENT, shadowOf(app.webView).backgroundColor)
        app.bridge.setCameraPreviewTransparent(false)
        app.drain()
        assertEquals(Color.WHITE, shadowOf(app.webView).backgroundColor)
        app.bridge.hideCameraPreview()
        assertEquals(View.GONE, surfaceView.visibility)
    }

    @Test
    fun scriptsAreSpokenInOrderExceptBadJsonAndWhileMuted() {
        val app = AppHarness()
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // The engine is told it initialised successfully here; the spoken-text checks below are
        // made only after this.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)

        app.bridge.speakScript("欢迎来到直播间")
        app.bridge.useScript("""{"id": 3, "content": "3、2、1，上链接", "category": "促单"}""")
        // The engine gets the next script only once it has finished the one before
        assertEquals(listOf("欢迎来到直播间"), shadowOf(tts).spokenTextList)
        // Neither a script that is not JSON nor one without a category reaches the spoken list.
        app.bridge.useScript("not json")
        app.bridge.useScript("""{"content": "no category"}""")
        app.drain()
        // While muted, speakScript adds nothing, so the final list holds just the two earlier
        // texts.
        app.bridge.mute(true)
        app.bridge.speakScript("静音时不播报")
        app.drain()

        assertEquals(listOf("欢迎来到直播间", "3、2、1，上链接"), shadowOf(tts).spokenTextList)
    }

    @Test
    fun versionIsTheManifestsAndAnUpdateCheckReachesThePage() {
        val app = AppHarness()

        val current = JSONObject(app.bridge.getCurrentVersion())
        assertEquals("1.10.6", current.getString("versionName"))
        assertEquals(26, current.getInt("versionCode"))
        assertEquals("1.10.6", app.bridge.getAppVersion())

        app.bridge.checkUpdate()
        val check = app.await("version_check")
        // The check reports versionCode 2, below the installed 26, and hasUpdate comes back false.
        assertFalse(check.getBoolean("hasUpdate"))
        assertEquals(2, check.getInt("versionCode"))
    }

    @Test
    fun themeAndAccentAreKeptAcrossRestartsAndUnknownValuesFallBack() {
        val first = AppHarness()
        first.bridge.setThemeMode("dark")
        first.bridge.setAccentColor("#ec4899")
        // The first activity goes through pause, stop and destroy before a second harness is
        // built, so the asserts below show that theme and accent survive a restart.
        first.controller.pause().stop().destroy()

        val second = AppHarness()
        assertEquals("dark", second.bridge.getThemeMode())
        assertEquals("#ec4899", second.bridge.getAccentColor())
        second.bridge.toggleTheme()
        assertEquals("light", second.bridge.getThemeMode())

        // An unknown mode falls back to auto, and an accent outside the seven offered falls back
        // to #3b82f6.
        second.bridge.setThemeMode("sepia")
        assertEquals("auto", second.bridge.getThemeMode())
        second.bridge.setAccentColor("#123456")
        assertEquals("#3b82f6", second.bridge.getAccentColor())

        val themes = JSONArray(second.bridge.getAvailableThemes())
        assertEquals(listOf("light", "dark", "auto"), List(themes.length()) { themes.getJSONObject(it).getString("value") })
        assertEquals(7, JSONArray(second.bridge.getAvailableAccents()).length())
    }

    @Test
    fun pageDataComesBackByKeyAndAnUnknownKeyGivesNull() {
        val app = AppHarness()
        app.bridge.saveData("draft", "今天的开场白")

        assertEquals("今天的开场白", app.bridge.getData("draft"))
        // A key that was never saved reads as null, not as an empty string.
        assertNull(app.bridge.getData("never saved"))
    }
}
