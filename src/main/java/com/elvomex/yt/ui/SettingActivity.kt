/*
 * Settings screen that mirrors three boolean ShareUtils preferences in switches. Each switch is
 * first set from the stored value and only then given a listener that writes every toggle straight
 * back. The screen also opens PrivateActivity from a row and shows a fixed version label.
 */
package com.elvomex.yt.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ralrinor.cameraapi.R
import com.elvomex.yt.utils.ShareUtils

class SettingActivity : AppCompatActivity() {
    private lateinit var swBeauty: Switch
    private lateinit var swContinuCamera: Switch
    private lateinit var swNovoice: Switch
    private lateinit var ivBack: ImageView
    private lateinit var tvVersionCode: TextView
    private lateinit var llGoPrivate: LinearLayout
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        swBeauty = findViewById(R.id.sw_beauty)
        swContinuCamera = findViewById(R.id.sw_continu_camera)
        swNovoice = findViewById(R.id.sw_novoice)
        ivBack = findViewById(R.id.iv_back)
        tvVersionCode = findViewById(R.id.tv_version_code)
        llGoPrivate = findViewById(R.id.ll_go_private)
        // Initial states are set before the listeners are attached, so loading them does not
        // trigger a save. The values are only real if ShareUtils.initShare already ran; otherwise
        // each getter returns false.
        swBeauty.isChecked = ShareUtils.getBeauty()
        swContinuCamera.isChecked = ShareUtils.getContinueCamera()
        swNovoice.isChecked = ShareUtils.getVoiceStatue()
        swBeauty.setOnCheckedChangeListener { buttonView, isChecked -> ShareUtils.saveBeauty(isChecked) }
        swContinuCamera.setOnCheckedChangeListener { buttonView, isChecked ->
            ShareUtils.saveContinueCamera(
                isChecked
            )
        }
        swNovoice.setOnCheckedChangeListener { buttonView, isChecked ->
            ShareUtils.saveVoiceStatue(
                isChecked
            )
        }
        ivBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })
        // Opens PrivateActivity on top, and this screen stays in the back stack.
        llGoPrivate.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startActivity(Intent(this@SettingActivity, PrivateActivity::class.java))
            }
        })
        // Hard-coded text, not read from the package info.
        tvVersionCode.setText("V4.01")
    }

}
