/*
 * Mirrors the screen into an ImageReader through MediaProjection and runs native face detection on
 * each captured frame, posting any faces found on EventBus. Clients bind to get a
 * ScreenshotBinder. startScreenShot records the display size and density and asks the user for
 * capture permission with request code 123. getBitmap must then be called with the MediaProjection
 * obtained from that result. Each frame is copied into a Bitmap and handed to a FaceTrackTask, and
 * faceTackList tracks unfinished tasks so frames are dropped while detection lags behind.
 */
package com.elvomex.yt.service

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.AsyncTask
import android.os.Binder
import android.os.IBinder
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager

import com.ralrinor.glcamera.utils.FaceEventBus

import org.dp.facedetection.Face
import org.greenrobot.eventbus.EventBus
import org.opencv.android.Utils
import org.opencv.core.MatOfRect

class FaceScreenshotService : Service() {
    var mediaProjectionManager: MediaProjectionManager? = null
    var imageReader: ImageReader? = null
    private var mediaProjection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var width: Int? = 0
    private var height: Int? = 0
    private var dpi: Int? = 0
    var mBitmap: Bitmap? = null
    /**
     * Created in onCreate. Tasks are added when started and remove themselves in onPostExecute, so
     * its size counts detections still pending.
     */
    var faceTackList:ArrayList<FaceTrackTask>?=null
    override fun onCreate() {
        super.onCreate()
        faceTackList= ArrayList()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return super.onStartCommand(intent, flags, startId)
    }

    inner class ScreenshotBinder : Binder(), IMyBinder {
        val service: FaceScreenshotService
            get() = this@FaceScreenshotService

        override fun testMyBinder() {
            Log.d("FaceScreenshotService", "testMyBinder")
        }

        override fun startScreenShot(activity: Activity) {
            val windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            width = displayMetrics.widthPixels
            height = displayMetrics.heightPixels
            dpi = displayMetrics.densityDpi
            mediaProjectionManager =
                getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            if (mediaProjectionManager != null) {
                // The consent result returns to this activity's onActivityResult with request code
                // 123, not to the service.
                activity.startActivityForResult(
                    mediaProjectionManager?.createScreenCaptureIntent(), 123
                )
            }
        }

        override fun getBitmap(mediaProjection: MediaProjection) {
            // Depends on startScreenShot having filled width, height and dpi; with nothing set
            // these values are 0 and creating the reader fails. A capture started again on this
            // service first ends the earlier one.
            imageReader?.close()
            virtualDisplay?.release()
            this@FaceScreenshotService.mediaProjection?.stop()
            // Only two buffers, so each frame must be closed after copying or the reader runs out
            // of images and stops delivering new ones.
            imageReader = ImageReader.newInstance(width!!, height!!, PixelFormat.RGBA_8888, 2)
            // Kept so that onDestroy can end the mirror and the capture.
            this@FaceScreenshotService.mediaProjection = mediaProjection
            // The virtual display renders into the reader's surface, so each mirrored screen
            // update arrives as an image.
            virtualDisplay = mediaProjection.createVirtualDisplay(
                "screen-mirror",
                width!!, height!!, dpi!!,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                imageReader!!.surface, null, null
            )
            // A null handler makes callbacks run on the looper of the thread that calls getBitmap.
            imageReader!!.setOnImageAvailableListener(object : ImageReader.OnImageAvailableListener {
                override fun onImageAvailable(reader: ImageReader) {
                    val image = imageReader!!.acquireNextImage()
                    if (image != null) {
                        val width = image.width
                        val height = image.height
                        val planes = image.planes
                        val buffer = planes[0].buffer
                        val pixelStride = planes[0].pixelStride
                        val rowStride = planes[0].rowStride
                        // Rows may be wider than the image. For example, width 1080, pixelStride 4
                        // and rowStride 4352 give rowPadding 32. The bitmap is then 1088 pixels
                        // wide, so its byte size matches the buffer for copyPixelsFromBuffer, and
                        // the 8 extra columns on the right hold padding.
                        val rowPadding = rowStride - pixelStride * width
                        mBitmap = Bitmap.createBitmap(
                            width + rowPadding / pixelStride,
                            height,
                            Bitmap.Config.ARGB_8888
                        )
                        mBitmap?.copyPixelsFromBuffer(buffer)
                        image.close()
                        // skip this frame while more than one detection is still running
                        if(faceTackList!!.size>1){

                            mBitmap?.recycle()
                        }else{
                            val faceTrackTask=FaceTrackTask()
                            // AsyncTask.execute runs tasks one at a time on a shared background
                            // executor, so with the size check above at most two tasks are queued
                            // or running.
                            faceTrackTask.execute(mBitmap)
                            faceTackList!!.add(faceTrackTask)
                        }
                    }
                }
            }, null)

        }

    }

    interface IMyBinder {
        fun testMyBinder()
        fun startScreenShot(activity: Activity)
        fun getBitmap(mediaProjection: MediaProjection)
    }

    override fun onBind(intent: Intent): IBinder? {
        return ScreenshotBinder()
    }

    /**
     * Releases in the same order that getBitmap uses before starting a new capture.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d("FaceTrackTask","onDestroy:")
        imageReader?.close()
        virtualDisplay?.release()
        mediaProjection?.stop()
    }

    /**
     * Implemented in the native library loaded by the companion object; it takes the address of an
     * OpenCV Mat.
     */
    external fun facedetect(matAddr: Long): Array<Face>
    inner class FaceTrackTask:AsyncTask<Bitmap, Void, Array<Face>?>() {
        override fun onPostExecute(result: Array<Face>?) {
            super.onPostExecute(result)
            // Null or empty results post nothing. The task still removes itself here, which lets
            // later frames be scheduled.
            if (result != null && result.isNotEmpty()) {
                EventBus.getDefault().post(FaceEventBus(result))
            }
            faceTackList!!.remove(this)
        }

        override fun doInBackground(vararg bitmap: Bitmap?): Array<Face>? {
            bitmap[0]?.let {
                // A null bitmap yields an empty array without running detection.
                return faceDetect(bitmap[0]!!)
            }
            return emptyArray()
        }

        private fun faceDetect(bitmap: Bitmap): Array<Face> {
            val matrix = Matrix()
            // Scaling by 0.2 shrinks the work. For example, a 1088 x 2340 frame becomes about 218
            // x 468, and the native code only sees this smaller image.
            matrix.setScale(0.2f, 0.2f)
            val newBitmap = Bitmap.createBitmap(
                bitmap,
                0,
                0,
                bitmap.width,
                bitmap.height,
                matrix,
                true
            )
            val mat = MatOfRect()
            // bitmapToMat fills the Mat with the bitmap's RGBA pixels; only the Mat's native
            // address crosses into facedetect.
            Utils.bitmapToMat(newBitmap, mat)
            val time = System.currentTimeMillis()
            val detectFaces = facedetect(mat.nativeObjAddr)
            // Logs the detection time in milliseconds.
            Log.d("FaceTrackTask","识别时间:${System.currentTimeMillis() - time}")
            for(detectFace in detectFaces){
                Log.d("FaceTrackTask","x:${detectFace.faceRect.x} y:${detectFace.faceRect.y} width:${detectFace.faceRect.width}  height:${detectFace.faceRect.height}")
            }

            return detectFaces
        }


    }
    companion object {
        init {
            // Runs when the class is first initialized, which must happen before facedetect can be
            // called.
            System.loadLibrary("facedetection")
        }
    }
}
