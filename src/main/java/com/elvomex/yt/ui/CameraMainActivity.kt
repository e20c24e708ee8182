/*
 * Acts as the launch screen. onCreate shows the camera_main layout, initializes BluetoothManager
 * and the ShareUtils preference store with this activity, then asks PermissionUtils to check the
 * permission list. Both the PermissionUtils callback and a result for request code 100 schedule
 * startNext three seconds later on a Handler. Two button handlers open GLCameraActivity or
 * AppFaceActivity.
 */
package com.elvomex.yt.ui

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.ralrinor.cameraapi.R
import com.elvomex.yt.bluetooth.BluetoothManager
import com.elvomex.yt.utils.PermissionUtils
import com.elvomex.yt.utils.ShareUtils
import com.elvomex.yt.utils.log

class CameraMainActivity : AppCompatActivity() {

    private val permissionsList = arrayOf(
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.FOREGROUND_SERVICE,
        Manifest.permission.BLUETOOTH,
        Manifest.permission.CAMERA,
        Manifest.permission.BLUETOOTH_PRIVILEGED,
        Manifest.permission.BLUETOOTH_ADMIN,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.SYSTEM_ALERT_WINDOW,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.camera_main)
        BluetoothManager.init(this)
        // Must run before any ShareUtils getter, because the getters return fixed defaults until
        // it has. SettingActivity relies on this having happened here.
        ShareUtils.initShare(this)
        //权限检测
        PermissionUtils.checkPermission(this, permissionsList) {
            Handler().postDelayed({ startNext() }, 3000)
        }

    }


    /**
     * Takes a View so it fits the click-handler signature; the view itself is not used.
     */
    fun goCameraView(view: View) {
        startActivity(Intent(this, GLCameraActivity::class.java))
    }

    fun goAppView(view: View) {
        startActivity(Intent(this, AppFaceActivity::class.java))
    }

    internal fun startNext() {
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only request code 100 is handled. An empty grantResults, as the platform delivers on a
        // cancelled request, returns without scheduling startNext.
        if (requestCode == 100) {
            if (grantResults.isEmpty()) {
                return
            }
            for (result in grantResults) {

            }
            log("onRequestPermissionsResult 已获得全部权限")
            Handler().postDelayed({
                startNext()
            }, 3000)
        }
    }
}
