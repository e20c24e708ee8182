package com.elvomex.yt.utils

import android.content.Context

/**
 * Screen size in pixels, as the display metrics give it.
 */
class ScreenUtils {
    companion object {
        fun getScreenWidth(context: Context): Int {
            return context.resources.displayMetrics.widthPixels
        }

        fun getScreenHeight(context: Context): Int {
            return context.resources.displayMetrics.heightPixels
        }
    }
}
