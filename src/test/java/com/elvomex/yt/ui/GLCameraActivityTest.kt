/*
 * Runs the camera flow under Robolectric, from the main screen's button to the camera activity. It
 * checks that the preview is running and that detected faces reach the overlay. It then checks
 * that the settings icon opens the settings screen and that pausing releases the camera, so these
 * steps must run in this order.
 */
package com.elvomex.yt.ui

import android.graphics.Rect
import android.hardware.Camera
import android.widget.Button
import com.elvomex.yt.view.DrawFacesView
import com.ralrinor.cameraapi.R
import com.ralrinor.glcamera.views.GLCameraView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class GLCameraActivityTest {

    @Test
    fun cameraScreenPreviewsFramesFacesAndOpensSettings() {
        val main = Robolectric.buildActivity(CameraMainActivity::class.java).setup().get()
        main.findViewById<Button>(R.id.btn_go_camera).performClick()
        // The intent taken from the main activity's shadow builds the camera activity, so it
        // starts with whatever the button sent; it is null if the click started nothing.
        val controller = Robolectric.buildActivity(GLCameraActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val activity = controller.get()

        val view = activity.findViewById<GLCameraView>(R.id.gl_camera_view)
        // The view's private "camera" field is read by reflection, so the later preview and
        // release checks use the shadow of that same Camera object.
        val camera = ReflectionHelpers.getField<Camera>(view, "camera")
        assertTrue(shadowOf(camera).isPreviewing)

        val face = Camera.Face()
        // Face rectangles use the camera's -1000 to 1000 coordinate space, so this box sits around
        // the frame centre.
        face.rect = Rect(-200, -200, 200, 200)
        // Calling the listener directly stands in for a detection callback; the assertion needs
        // the overlay's "faces" field to hold the same Face object.
        view.onFaceDetection(arrayOf(face), camera)
        val drawn = activity.findViewById<DrawFacesView>(R.id.draw_faces_view)
        assertArrayEquals(arrayOf(face), ReflectionHelpers.getField<Array<Camera.Face>>(drawn, "faces"))

        activity.findViewById<android.view.View>(R.id.iv_setting).performClick()
        assertEquals(SettingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // Release is checked only after pause, because the camera is expected to stay open while
        // the activity is resumed.
        controller.pause()
        assertTrue(shadowOf(camera).isReleased)
    }
}
