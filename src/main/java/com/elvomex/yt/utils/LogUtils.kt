package com.elvomex.yt.utils

import android.util.Log

/**
 * Debug log shared by the app's classes under one tag.
 */
fun log(msg: String) {
    Log.d("aiCamera", msg)
}
