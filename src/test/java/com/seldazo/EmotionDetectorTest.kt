/*
 * Checks EmotionDetector's fallback when no model is loaded. It uses flat grey bitmaps so the
 * average brightness equals the given level, and tests at the edges 49/50 and 99/100 and at full
 * white.
 */
package com.seldazo

import android.graphics.Bitmap
import android.graphics.Color
import com.seldazo.ai.EmotionDetector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EmotionDetectorTest {

    /**
     * 40 by 30 pixels, every one with the same red, green and blue level.
     */
    private fun grey(level: Int) = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.rgb(level, level, level))
    }

    @Test
    fun withoutAModelTheAverageBrightnessDecidesEmotionAndConfidence() {
        val detector = EmotionDetector(RuntimeEnvironment.getApplication())
        assertFalse(detector.isModelLoaded())

        val sad = detector.detect(grey(49))
        assertEquals("sad", sad.emotion)
        // At level 49 the expected confidence is 49 / 500 + 0.6 = 0.698.
        assertEquals(49 / 500f + 0.6f, sad.confidence, 1e-6f)
        assertEquals("neutral", detector.detect(grey(50)).emotion)
        assertEquals("neutral", detector.detect(grey(99)).emotion)

        val happy = detector.detect(grey(100))
        assertEquals("happy", happy.emotion)
        assertEquals(0.8f, happy.scores[3], 1e-6f)
        assertEquals(1f / 7, happy.scores[6], 1e-6f)
        assertEquals(0.9f, detector.detect(grey(255)).confidence, 1e-6f)
    }
}
