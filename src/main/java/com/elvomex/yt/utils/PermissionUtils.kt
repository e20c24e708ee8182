package com.elvomex.yt.utils

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Runs the callback when every permission is granted; otherwise asks for the missing ones with
 * request code 100, whose answer comes back to the activity's onRequestPermissionsResult.
 */
class PermissionUtils {
    companion object {
        fun checkPermission(activity: Activity, permissions: Array<String>, callback: () -> Unit) {
            val missing = permissions.filter {
                ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
            }
            if (missing.isEmpty()) {
                callback()
            } else {
                log("PermissionUtils 申请权限:$missing")
                ActivityCompat.requestPermissions(activity, missing.toTypedArray(), 100)
            }
        }
    }
}
