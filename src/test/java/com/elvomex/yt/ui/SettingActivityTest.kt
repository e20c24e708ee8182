/*
 * Checks that the settings screen shows stored preferences as switch states, writes toggles back
 * through ShareUtils, shows the version label and opens the privacy screen.
 */
package com.elvomex.yt.ui

import android.widget.Switch
import android.widget.TextView
import com.elvomex.yt.utils.ShareUtils
import com.ralrinor.cameraapi.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {

    @Test
    fun switchesShowAndStoreSettingsAndPrivacyOpens() {
        // ShareUtils must be initialised with the application before any save or read, and the
        // continue-camera flag is saved as true before the activity is built so its switch starts
        // checked.
        ShareUtils.initShare(RuntimeEnvironment.getApplication())
        ShareUtils.saveContinueCamera(true)
        val activity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        val beauty = activity.findViewById<Switch>(R.id.sw_beauty)
        // The beauty and no-voice flags are never saved here, so the test relies on both reading
        // as true from fresh preferences.
        assertTrue(beauty.isChecked)
        assertTrue(activity.findViewById<Switch>(R.id.sw_continu_camera).isChecked)
        assertTrue(activity.findViewById<Switch>(R.id.sw_novoice).isChecked)
        assertEquals("V4.01", activity.findViewById<TextView>(R.id.tv_version_code).text.toString())

        // Clicking a checked switch turns it off, and the activity is expected to store false at
        // once.
        beauty.performClick()
        assertFalse(ShareUtils.getBeauty())
        activity.findViewById<Switch>(R.id.sw_novoice).performClick()
        assertFalse(ShareUtils.getVoiceStatue())

        activity.findViewById<android.view.View>(R.id.ll_go_private).performClick()
        assertEquals(PrivateActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
