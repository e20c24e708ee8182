/*
 * Opens the privacy screen and checks that its WebView loaded the page bundled in the app's
 * assets, that the page mentions Bluetooth, and that the back icon finishes the activity.
 */
package com.elvomex.yt.ui

import android.webkit.WebView
import com.ralrinor.cameraapi.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrivateActivityTest {

    @Test
    fun privacyPageLoadsTheBundledPageAndGoesBack() {
        val activity = Robolectric.buildActivity(PrivateActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webview)
        val url = shadowOf(webView).lastLoadedUrl
        assertEquals("file:///android_asset/private.html", url)
        // The text after "android_asset/" is the asset path, so the check reads the same file the
        // WebView was given.
        val page = activity.assets.open(url.substringAfter("android_asset/")).bufferedReader().readText()
        assertTrue(page.contains("Bluetooth"))

        activity.findViewById<android.view.View>(R.id.iv_back).performClick()
        assertTrue(activity.isFinishing)
    }
}
