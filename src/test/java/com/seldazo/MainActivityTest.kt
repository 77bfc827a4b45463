/*
 * Checks what a fresh MainActivity sets up: the bundled page with JavaScript on, a hidden camera
 * preview, and a request for camera then microphone.
 */
package com.seldazo

import android.Manifest
import android.view.SurfaceView
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startShowsThePageWithItsBridgeAndAsksForCameraAndMicrophone() {
        val app = AppHarness()
        val surfaceView = app.activity.findViewById<SurfaceView>(R.id.surfaceView)

        assertEquals("file:///android_asset/index.html", shadowOf(app.webView).lastLoadedUrl)
        assertTrue(app.webView.settings.javaScriptEnabled)
        assertEquals(View.GONE, surfaceView.visibility)
        val asked = shadowOf(app.activity).lastRequestedPermission.requestedPermissions.toList()
        // The order follows the array in onCreate; both appear because neither was already granted
        // here.
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), asked)
    }
}
