/*
 * Stores app settings in the private SharedPreferences file aiCamera through static companion
 * methods. initShare must be called first: it keeps the preferences and a single Editor, and on
 * first run it seeds the defaults. Every getter and setter treats a null Editor as uninitialized,
 * logs, and then does nothing or returns a fixed default. Each setter commits synchronously.
 */
package com.elvomex.yt.utils

import android.content.Context
import android.content.SharedPreferences

class ShareUtils {
    companion object {
        private var sharedPreferences: SharedPreferences? = null
        /**
         * One Editor is reused by all setters, and each put is followed by commit, which writes
         * before returning.
         */
        private var edit: SharedPreferences.Editor? = null
        fun initShare(context: Context) {
            sharedPreferences = context.getSharedPreferences("aiCamera", Context.MODE_PRIVATE)
            edit = sharedPreferences?.edit()
            // isFirst defaults to true, so on empty storage voice and beauty become true and
            // continue-camera false before isFirst is set false; later calls skip this. Without
            // the seeding, getVoiceStatue and getBeauty would read false, because their own
            // defaults are false.
            if (isFirstInstall()) {

                    saveVoiceStatue(true)
                    saveBeauty(true)
                    saveContinueCamera(false)
                    setFirstInstall(false)

            }
        }

        private fun isFirstInstall(): Boolean {
            if (edit!=null) {
                return sharedPreferences!!.getBoolean("isFirst", true)
            } else {
                log("ShareUtils 未初始化")
            }
            return true
        }

        private fun setFirstInstall(isFirst: Boolean) {
            if (edit!=null) {
                edit?.putBoolean("isFirst", isFirst)
                edit?.commit()
            } else {
                log("ShareUtils 未初始化")
            }
        }

        fun saveBluetoothMac(mac: String) {
            if (edit!=null) {
                edit?.putString("mac", mac)
                edit?.commit()
            } else {
                log("ShareUtils 未初始化")
            }

        }

        fun getBluetoothMac(): String {
            if (edit!=null) {
                // Returns an empty string when no MAC has been saved.
                return sharedPreferences!!.getString("mac", "")
            } else {
                log("ShareUtils 未初始化")
            }
            return ""
        }

        fun saveVoiceStatue(voice: Boolean) {
            if (edit!=null) {
                edit?.putBoolean("voice", voice)
                edit?.commit()
            } else {
                log("ShareUtils 未初始化")
            }
        }

        fun getVoiceStatue(): Boolean {
            if (edit!=null) {
                return sharedPreferences!!.getBoolean("voice", false)
            } else {
                log("ShareUtils 未初始化")
            }
            return false
        }

        fun saveContinueCamera(cameara: Boolean) {
            if (edit!=null) {
                // The key is spelled cameara; a different spelling would not find values already
                // stored.
                edit?.putBoolean("cameara", cameara)
                edit?.commit()
            } else {
                log("ShareUtils 未初始化")
            }
        }

        fun getContinueCamera(): Boolean {
            if (edit!=null) {
                return sharedPreferences!!.getBoolean("cameara", false)
            } else {
                log("ShareUtils 未初始化")
            }
            return false
        }

        fun saveBeauty(beauty: Boolean) {
            if (edit!=null) {
                edit?.putBoolean("beauty", beauty)
                edit?.commit()
            } else {
                log("ShareUtils 未初始化")
            }
        }

        fun getBeauty(): Boolean {
            if (edit!=null) {
                return sharedPreferences!!.getBoolean("beauty", false)
            } else {
                log("ShareUtils 未初始化")
            }
            return false
        }
    }

}
