/*
 * Robolectric tests of CameraMainActivity's start-up. With Bluetooth off, launch asks to enable it
 * and requests permissions, both under request code 100, and the two buttons open GLCameraActivity
 * and AppFaceActivity. The first run stores default settings, and a later start keeps values
 * changed since.
 */
package com.elvomex.yt.ui

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.widget.Button
import com.elvomex.yt.utils.ShareUtils
import com.ralrinor.cameraapi.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraMainActivityTest {

    @Test
    fun launchAsksForBluetoothAndPermissionsAndOpensBothEntries() {
        // The adapter is turned off so the launch has to ask for it to be enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val activity = Robolectric.buildActivity(CameraMainActivity::class.java).setup().get()

        // Each read removes one started-for-result entry. Two are taken and the enable request is
        // picked by its action, so the test holds whatever order the launch uses.
        val started = listOf(shadowOf(activity).nextStartedActivityForResult, shadowOf(activity).nextStartedActivityForResult)
        val enable = started.single { it.intent.action == BluetoothAdapter.ACTION_REQUEST_ENABLE }
        assertEquals(100, enable.requestCode)
        // Code 100 is also the code PermissionUtils.checkPermission requests with.
        val permissions = shadowOf(activity).lastRequestedPermission
        assertEquals(100, permissions.requestCode)
        assertTrue(permissions.requestedPermissions.contains(Manifest.permission.CAMERA))

        activity.findViewById<Button>(R.id.btn_go_camera).performClick()
        assertEquals(GLCameraActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.findViewById<Button>(R.id.btn_go_app).performClick()
        assertEquals(AppFaceActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun firstRunStoresDefaultsAndLaterStartsKeepChanges() {
        // The first launch stores voice on, beauty on and continuous shooting off.
        Robolectric.buildActivity(CameraMainActivity::class.java).setup()
        assertTrue(ShareUtils.getVoiceStatue())
        assertTrue(ShareUtils.getBeauty())
        assertFalse(ShareUtils.getContinueCamera())

        ShareUtils.saveBeauty(false)
        ShareUtils.saveContinueCamera(true)
        // The second launch keeps the changed values rather than writing the defaults again.
        Robolectric.buildActivity(CameraMainActivity::class.java).setup()
        assertFalse(ShareUtils.getBeauty())
        assertTrue(ShareUtils.getContinueCamera())
    }
}
