/*
 * Drives AppFaceActivity's face following end to end under Robolectric. Before each test the
 * activity reconnects a saved device and completes GATT discovery with the write characteristic,
 * and binding to FaceScreenshotService is routed to an instance the test holds. Tests answer the
 * capture consent, draw frames onto that service's ImageReader or post faces on EventBus, and read
 * back what was written to the characteristic. encode builds the expected hex string from x and y
 * percentages. The accelerometer turns the reported position, and following stops through the
 * button, the back icon or a tap on the floating button.
 */
package com.elvomex.yt.ui

import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.compat.Compatibility
import android.content.ComponentName
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import com.elvomex.yt.bluetooth.BluetoothDevicePop
import com.elvomex.yt.bluetooth.BluetoothManager
import com.elvomex.yt.pop.AppSelectPop
import com.elvomex.yt.service.FaceScreenshotService
import com.elvomex.yt.utils.ShareUtils
import com.elvomex.yt.view.WegitView
import com.ralrinor.cameraapi.R
import com.ralrinor.glcamera.utils.FaceEventBus
import org.dp.facedetection.Face
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy
import java.util.UUID
import java.util.concurrent.TimeUnit

/** A 1080x1920 screen; the test plays the host: the service binding, the capture consent and the mirrored frames. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class FollowFacesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val sensorManager get() = app.getSystemService(SensorManager::class.java)
    /**
     * A shadow accelerometer, added to the sensor manager before launch so the activity's tilt
     * listener has a sensor to register with.
     */
    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    private lateinit var controller: ActivityController<AppFaceActivity>
    private lateinit var activity: AppFaceActivity
    private lateinit var characteristic: BluetoothGattCharacteristic
    private lateinit var service: FaceScreenshotService

    @Before
    fun launchConnected() {
        // The app targets SDK 28, where a projection needs no callback; Robolectric turns on every
        // change whose target SDK it doesn't know.
        Compatibility.setOverrides(Compatibility.ChangeConfig(emptySet(), setOf(269849258L)))
        // AsyncTask work runs inline on the posting thread, so a detection finishes within frame()
        // before written() is read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run)
        shadowOf(sensorManager).addSensor(accelerometer)
        // The overlay permission is granted so the floating button can be added to the window.
        ShadowSettings.setCanDrawOverlays(true)
        Robolectric.buildActivity(CameraMainActivity::class.java).setup()
        ShareUtils.saveBluetoothMac("00:11:22:33:44:55")
        controller = Robolectric.buildActivity(AppFaceActivity::class.java).setup()
        activity = controller.get()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // This is the GATT the reconnect dialog opened. Offering the write characteristic and
        // reporting a connection makes the link usable for writes.
        val gatt = BluetoothManager.connectGatt!!
        val gattService = BluetoothGattService(UUID.fromString(BluetoothDevicePop.mServiceUUID), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        characteristic = BluetoothGattCharacteristic(UUID.fromString(BluetoothDevicePop.mWriteCharacteristicUUID), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
        gattService.addCharacteristic(characteristic)
        shadowOf(gatt).addDiscoverableService(gattService)
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        service = Robolectric.buildService(FaceScreenshotService::class.java).create().get()
        // The activity's bindService gets this instance's binder, so it talks to the very service
        // object whose imageReader and fields the tests inspect.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(activity, FaceScreenshotService::class.java), service.onBind(Intent()))
    }

    @After
    fun destroy() {
        controller.pause().stop().destroy()
        // Overrides are cleared so they do not leak into other test classes.
        Compatibility.clearOverrides()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The capture consent, as the system answers it: RESULT_OK with a projection token. */
    private fun consent() {
        // idle first so the activity has issued the consent request, which is the one with request
        // code 123.
        idle()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(123, request.requestCode)
        val token = Binder()
        // A dynamic proxy implements IMediaProjection. Methods returning a primitive boolean, int
        // or long get false, 0 or 0L, because null there would fail on unboxing. asBinder gives
        // the token, and every other call gets null.
        val projection = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, method, _ ->
            when (method.returnType) {
                java.lang.Boolean.TYPE -> false
                Integer.TYPE -> 0
                java.lang.Long.TYPE -> 0L
                else -> if (method.name == "asBinder") token else null
            }
        } as IMediaProjection
        // attachInterface makes queryLocalInterface on the token return the proxy. Code that reads
        // the binder from the result's extras then gets an IMediaProjection without a remote call.
        token.attachInterface(projection, IMediaProjection::class.java.name)
        val data = Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token) })
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data)
        idle()
    }

    private fun startFollowing() {
        activity.findViewById<View>(R.id.btn_start_follow).performClick()
        consent()
    }

    private fun chooseApp() {
        activity.findViewById<View>(R.id.btn_select_app).performClick()
        val pop = ReflectionHelpers.getField<AppSelectPop>(activity, "appPop")
        assertTrue(pop.isShowing)
        // Picking an app in the popup closes it.
        ReflectionHelpers.getField<View>(pop, "contentView").findViewById<View>(R.id.tv_kuaishou).performClick()
        assertFalse(pop.isShowing)
    }

    /** One frame on the mirrored display: a white screen, with the face photo in 600x600 at (300, 600) if asked. */
    private fun frame(withFace: Boolean) {
        // imageReader exists only once following has started.
        val surface = service.imageReader!!.surface
        // Robolectric's software canvas on an ImageReader's surface is 0x0; its hardware canvas draws.
        val canvas = surface.lockHardwareCanvas()
        canvas.drawColor(Color.WHITE)
        if (withFace) {
            val face = BitmapFactory.decodeStream(javaClass.getResourceAsStream("/face.jpg"))
            // Scaled into the rect (300, 600)-(900, 1200), whose centre is (600, 900).
            canvas.drawBitmap(face, null, Rect(300, 600, 900, 1200), null)
        }
        // Posting hands the frame to the reader, and idle lets the service process it.
        surface.unlockCanvasAndPost(canvas)
        idle()
    }

    /**
     * Null until the activity has written something.
     */
    private fun written(): String? = characteristic.value?.let { String(it) }

    /** The percentages that wirteValue's encoding could have come from. */
    private fun decoded(value: String?) =
        (0..100).flatMap { x -> (0..100).map { y -> x to y } }.filter { (x, y) -> encode(x, y) == value }

    /**
     * Worked example: x = 50, y = 41 give the sum 91 = 5b. 50 xor 91 = 105 = 69 and 41 xor 91 =
     * 114 = 72, so the result is 69725b, the value widestFaceIsSentRotatedByOrientation expects.
     * The parts are joined without separators.
     */
    private fun encode(x: Int, y: Int) = (x xor (x + y)).toString(16) + (y xor (x + y)).toString(16) + (x + y).toString(16)

    /**
     * Accepts any decoding within 4 percentage points of (x, y) on each axis.
     */
    private fun near(value: String?, x: Int, y: Int) =
        decoded(value).any { (dx, dy) -> Math.abs(dx - x) <= 4 && Math.abs(dy - y) <= 4 }

    private fun tilt(x: Float, y: Float) {
        // Sends x, y and z = 0 to every listener of the shadow accelerometer.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(x, y, 0f)).build())
    }

    /**
     * The floating button, held in the activity's private field ivWeight.
     */
    private fun weight() = ReflectionHelpers.getField<WegitView>(activity, "ivWeight")

    private fun assertStopped() {
        idle()
        // A stop shuts the service down, removes the floating button, unbinds, restores the button
        // text and shows the stop toast.
        assertEquals(FaceScreenshotService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(weight().isAttachedToWindow)
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
        assertEquals(activity.getString(R.string.app_start_follow), activity.findViewById<Button>(R.id.btn_start_follow).text.toString())
        assertEquals(activity.getString(R.string.app_stop_follow), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun followingSendsTheFacePositionAndTiltRotatesIt() {
        startFollowing()
        // While following, the button offers to stop.
        assertEquals(activity.getString(R.string.app_stop_follow), activity.findViewById<Button>(R.id.btn_start_follow).text.toString())
        frame(withFace = false)
        // A plain white frame holds no face, so nothing is written.
        assertNull(written())

        frame(withFace = true)
        // the face's centre is at (600, 900) of 1080x1920
        assertTrue(written(), near(written(), 55, 46))

        tilt(7f, 0f)
        frame(withFace = true)
        // turned left: x from the bottom edge (1080 - 900), y from the face's x (600)
        assertTrue(written(), near(written(), 16, 31))
    }

    @Test
    fun startButtonAndBackIconStopFollowing() {
        startFollowing()
        // A second click on the same button stops following.
        activity.findViewById<View>(R.id.btn_start_follow).performClick()
        assertStopped()

        startFollowing()
        // The back icon stops following and also finishes the activity.
        activity.findViewById<View>(R.id.iv_back).performClick()
        assertStopped()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun choosingAnAppStartsFollowing() {
        chooseApp()
        // Choosing an app starts following. Only after consent is the floating button shown and
        // the start toast raised.
        consent()
        assertTrue(weight().isAttachedToWindow)
        assertEquals(activity.getString(R.string.bk_follow_start), ShadowToast.getTextOfLatestToast())

        // another app while following: the capture goes on, with no second consent
        chooseApp()
        idle()
        // No new consent request and still one binding.
        assertNotEquals(123, shadowOf(activity).nextStartedActivityForResult?.requestCode)
        assertEquals(1, shadowOf(app).boundServiceConnections.size)
    }

    @Test
    fun floatingButtonDragsBlinksAndStopsOnATap() {
        startFollowing()
        val button = weight()
        val params = button.layoutParams as WindowManager.LayoutParams
        val (x, y) = params.x to params.y
        val now = SystemClock.uptimeMillis()
        // A move of 20 px right and 30 px up shifts the window params by the same amounts.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 500f, 500f, 0))
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 520f, 470f, 0))
        assertEquals(x + 20, params.x)
        assertEquals(y - 30, params.y)

        // The dot is the floating button's second child.
        val dot = button.getChildAt(1)
        // After one second the dot is hidden, and 600 ms later it shows again.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertEquals(View.GONE, dot.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS)
        assertEquals(View.VISIBLE, dot.visibility)

        // A press and release with no movement counts as a tap and stops following.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 520f, 470f, 0))
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 520f, 470f, 0))
        assertStopped()
        // off the screen the dot stops blinking
        shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS)
        val shown = dot.visibility
        shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS)
        assertEquals(shown, dot.visibility)
    }

    /**
     * A square face rect whose side is the given width.
     */
    private fun face(x: Int, y: Int, width: Int) = Face().apply { faceRect = org.opencv.core.Rect(x, y, width, width) }

    @Test
    fun widestFaceIsSentRotatedByOrientation() {
        // centre (110, 160) of the 1/5 frame is (550, 800) on screen: 50%, 41%
        val faces = arrayOf(face(10, 10, 10), face(100, 150, 20), face(0, 300, 16))
        // Posted straight on EventBus, bypassing capture. The widest rect, 20 at (100, 150), is
        // chosen over the two narrower ones.
        EventBus.getDefault().post(FaceEventBus(faces))
        assertEquals("69725b", written())
        tilt(7f, 0f)
        EventBus.getDefault().post(FaceEventBus(faces))
        // 25 = (1080 - 800) * 100 / 1080 and 28 = 550 * 100 / 1920.
        assertEquals(encode(25, 28), written())
        tilt(-7f, 0f)
        EventBus.getDefault().post(FaceEventBus(faces))
        // Turned the other way: 74 = 800 * 100 / 1080 and 71 = (1920 - 550) * 100 / 1920.
        assertEquals(encode(74, 71), written())
        tilt(0f, -9f)
        EventBus.getDefault().post(FaceEventBus(faces))
        // Upside down: 49 = (1080 - 550) * 100 / 1080 and 58 = (1920 - 800) * 100 / 1920.
        assertEquals(encode(49, 58), written())
        tilt(0f, 9f)
        EventBus.getDefault().post(FaceEventBus(faces))
        // Upright again, which gives the same value as the first post.
        assertEquals(encode(50, 41), written())
    }

    @Test
    fun framesAreSkippedWhileTwoDetectionsRun() {
        val held = mutableListOf<Runnable>()
        // Tasks are only collected and never run, so every detection stays pending.
        ShadowPausedAsyncTask.overrideExecutor { held.add(it) }
        startFollowing()
        frame(withFace = true)
        frame(withFace = true)
        // Each of the first two frames adds one pending detection.
        assertEquals(2, service.faceTackList!!.size)
        frame(withFace = true)
        // The third frame starts no task, and its bitmap is recycled instead.
        assertEquals(2, held.size)
        assertTrue(service.mBitmap!!.isRecycled)
    }
}
