/*
 * Shows GLCameraView's preview and keeps DrawFacesView in step with the faces the preview reports.
 * Each report either clears the drawn rectangles, when the array is empty, or passes the faces on
 * together with the matrix that maps them onto the view. The activity forwards its resume and
 * pause to the preview view.
 */
package com.elvomex.yt.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.ralrinor.cameraapi.R
import com.ralrinor.glcamera.views.GLCameraView
import com.elvomex.yt.view.DrawFacesView

/**
 * Camera preview with the faces the camera finds framed over it, and the way into the settings.
 */
class GLCameraActivity : AppCompatActivity() {
    private lateinit var glCameraView: GLCameraView
    private lateinit var drawFacesView: DrawFacesView
    private lateinit var ivSetting: ImageView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gl_camera)
        glCameraView = findViewById(R.id.gl_camera_view)
        drawFacesView = findViewById(R.id.draw_faces_view)
        ivSetting = findViewById(R.id.iv_setting)
        glCameraView.setOnFacesListener { matrix, faces ->
            if (faces.isEmpty()) {
                drawFacesView.removeRect()
            } else {
                drawFacesView.updateFaces(matrix, faces)
            }
        }
        ivSetting.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startActivity(Intent(this@GLCameraActivity, SettingActivity::class.java))
            }
        })
    }

    /**
     * Forwarding is needed because GLCameraView opens the camera only in its onResume and releases
     * it only in its onPause.
     */
    override fun onResume() {
        super.onResume()
        glCameraView.onResume()
    }

    override fun onPause() {
        super.onPause()
        glCameraView.onPause()
    }
}
