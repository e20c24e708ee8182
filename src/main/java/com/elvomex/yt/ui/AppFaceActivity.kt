/*
 * Drives a face-following session: it connects to a Bluetooth device, binds a screen-capture
 * service, and turns face positions delivered over EventBus into percentage coordinates written to
 * the connected device. Accelerometer readings keep screenOrient current, and onGetMessage uses it
 * to rotate each face point into screen coordinates before scaling. The start button's tag is the
 * shared running flag: startOpenService sets it, while stopOpenService, a short tap on the
 * floating button and a declined capture in onActivityResult clear it. btConnectStatus cancels the
 * 20-second connect timeout and sets or clears mConnectedDevice, and no coordinates are written
 * while it is null. A draggable floating button is added over other apps once request 123 returns
 * RESULT_OK and overlay permission is held, and stopOpenService or onDestroy removes it.
 */
package com.elvomex.yt.ui

import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.PointF
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventCallback
import android.hardware.SensorManager
import android.media.projection.MediaProjection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.WindowManager.LayoutParams
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.ralrinor.cameraapi.R
import com.ralrinor.glcamera.utils.DensityUtil
import com.ralrinor.glcamera.utils.FaceEventBus
import com.ralrinor.glcamera.views.GLCameraView
import com.google.android.material.snackbar.Snackbar
import com.wang.avi.AVLoadingIndicatorView
import com.elvomex.yt.bluetooth.BluetoothDevicePop
import com.elvomex.yt.bluetooth.BluetoothManager
import com.elvomex.yt.bluetooth.BtConnectEvent
import com.elvomex.yt.bluetooth.ConnectedDevice
import com.elvomex.yt.pop.AppSelectPop
import com.elvomex.yt.service.FaceScreenshotService
import com.elvomex.yt.utils.ScreenUtils
import com.elvomex.yt.utils.ShareUtils
import com.elvomex.yt.view.WegitView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AppFaceActivity : AppCompatActivity() {
    private var mSensorManager: SensorManager? = null
    private var mySennerEnventListenner: MySennerEnventListenner? = null
    private var mServiceIntent: Intent? = null
    private var startFollow: Button? = null
    private var mBinder: FaceScreenshotService.ScreenshotBinder? = null
    private var myConnection: MyConnection? = null
    private var avLoading: AVLoadingIndicatorView? = null
    private var constrainLayout: ConstraintLayout? = null
    private var mConnectedDevice: ConnectedDevice? = null
    private var ivBluetooth: ImageView? = null
    private var tvDes: TextView? = null
    /**
     * Floating button created in onCreate but attached only by addWindowWeight; it receives
     * touches only while attached, so layoutParams is already set when its touch listener reads
     * it.
     */
    private var ivWeight: WegitView? = null
    private var layoutParams: WindowManager.LayoutParams? = null
    /**
     * Raw screen position of the previous touch event; each move adds the difference from it to
     * the window position, then stores the new position.
     */
    private var mLastX = 0f
    private var mLastY = 0f
    /**
     * Position last chosen in the app-selection popup, -1 until a choice is made.
     */
    private var cSelectPos: Int? = -1;
    private var ivBack: ImageView? = null;
    /**
     * Written by the accelerometer listener and read by onGetMessage; it stays upright until a
     * reading falls into one of the listener's ranges.
     */
    private var screenOrient = GLCameraView.ORIENTATION_VER_POSI
    /**
     * Time of the last ACTION_DOWN on the floating button, compared on ACTION_UP to tell a tap
     * from a drag.
     */
    private var startTime: Long? = 0L;
    private var appPop: AppSelectPop? = null;
    private var pop: BluetoothDevicePop? = null;
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_face)
        //EventBus订阅(注册)
        EventBus.getDefault().register(this)
        ivBluetooth = findViewById(R.id.iv_app_bluetooth)
        startFollow = findViewById(R.id.btn_start_follow)
        avLoading = findViewById(R.id.avi)
        constrainLayout = findViewById(R.id.constrain);
        tvDes = findViewById(R.id.tv_des)
        ivBack = findViewById(R.id.iv_back)
        // The back arrow stops following before finishing, while the system back key only goes to
        // the home screen.
        ivBack!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                stopOpenService();
                this@AppFaceActivity.finish();

            }
        })
        // The tag doubles as the following flag and is cast with as Boolean in stopOpenService,
        // startAppSelect and onActivityResult, so it must hold a Boolean before any of them run.
        startFollow!!.tag = false;
        mSensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val mSensor = mSensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        mySennerEnventListenner = MySennerEnventListenner()
        // The listener stays registered for the whole life of the activity and is removed in
        // onDestroy.
        mSensorManager!!.registerListener(
            mySennerEnventListenner, mSensor, SensorManager.SENSOR_DELAY_UI
        )
        var bluetoothMac = ShareUtils.getBluetoothMac()
        // With a stored address the user is offered a reconnect; otherwise a Snackbar shown for
        // 3000 ms offers to open the device list by clicking the Bluetooth icon.
        if (bluetoothMac.length > 0) {
            showConnectDeviceDialog()
        } else {
            Snackbar.make(constrainLayout!!, getString(R.string.connect_before), 3000)
                .setAction(getString(R.string.go_connect), object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        ivBluetooth!!.performClick()
                    }
                }).show();
        }
        registerBlueBrocast();
        ivWeight = WegitView(this);
        ivWeight!!.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                var x = event.rawX
                var y = event.rawY
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        mLastX = event.rawX
                        mLastY = event.rawY
                        startTime = System.currentTimeMillis()
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // Worked example: window x 200, last raw x 100, current raw x 130 gives
                        // 230, so the button follows the finger by the distance moved since the
                        // previous event.
                        layoutParams!!.x = (layoutParams!!.x + x - mLastX).toInt()
                        layoutParams!!.y = (layoutParams!!.y + y - mLastY).toInt()
                        mLastX = x
                        mLastY = y
                        windowManager.updateViewLayout(v, layoutParams)
                    }
                    MotionEvent.ACTION_UP -> {
                        var current = System.currentTimeMillis() - startTime!!
                        // A release within 200 ms of the press counts as a tap and stops
                        // following; longer presses count as drags. stopOpenService changes
                        // nothing unless the tag is true.
                        if (current < 200) {
                            //取消手势
                            stopOpenService()
                        }

                    }

                }
                // Returning true consumes every event, so move and up events keep arriving after
                // the down.
                return true
            }
        });
        // Request code 100 is not handled in onActivityResult; the permission is checked again
        // there before the floating button is added, so declining only means there is no floating
        // button.
        if (!Settings.canDrawOverlays(this)) {
            startActivityForResult(
                Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName")
                ), 100
            )
        }
    }

    private fun addWindowWeight() {
        if (windowManager == null) {
            return
        }
        val point = Point()
        windowManager.defaultDisplay.getSize(point)
        val screenWidth = point.x
        val screenHeight = point.y
        layoutParams = LayoutParams()
        // The button is a 60 dp square, converted to pixels for the window size.
        layoutParams!!.width = DensityUtil.dip2px(this, 60f)
        layoutParams!!.height = DensityUtil.dip2px(this, 60f)
        // TYPE_APPLICATION_OVERLAY is the overlay window type from Android O onward; older
        // versions use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams!!.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            layoutParams!!.type = WindowManager.LayoutParams.TYPE_PHONE
        }
        // Not focusable and not touch modal, so key input and touches outside the button go to
        // whatever is underneath.
        layoutParams!!.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL or
                LayoutParams.FLAG_NOT_FOCUSABLE or LayoutParams.FLAG_SHOW_WHEN_LOCKED
        layoutParams!!.gravity = Gravity.TOP or Gravity.START
        layoutParams!!.format = PixelFormat.TRANSPARENT
        // Top-start gravity makes x and y offsets from the top-left corner; x equal to the screen
        // width asks for the right edge, and y for the vertical middle.
        layoutParams!!.x = screenWidth
        layoutParams!!.y = screenHeight / 2
        windowManager.addView(ivWeight, layoutParams)
    }

    /**
     * Click handler for the start button; it reads the tag of the clicked view, treating a missing
     * tag as stopped, and toggles following from it.
     */
    fun startFollow(view: View) {
        if (view.tag == null) {
            view.tag = false;
        }
        if (view.tag as Boolean) {
            stopOpenService()
        } else {
            startOpenService()
        }
    }

    private fun stopOpenService() {


        // Acts only while following, so calls from the back arrow, a floating tap or the button
        // while stopped change nothing.
        if (startFollow!!.tag as Boolean) {
            //停止服务
            if (mServiceIntent != null) {
                // startOpenService always sets myConnection together with mServiceIntent, so it is
                // non-null here.
                stopService(mServiceIntent)
                unbindService(myConnection!!)
            }
            // the floating view is only attached when overlay permission was granted
            if (ivWeight!!.isAttachedToWindow) {
                windowManager.removeView(ivWeight)
            }
            startFollow!!.text = getString(R.string.app_start_follow)
            tvDes!!.text = this@AppFaceActivity.resources.getText(R.string.click_open_follow)
            Toast.makeText(this@AppFaceActivity, getString(R.string.app_stop_follow), Toast.LENGTH_SHORT).show()
            startFollow!!.tag = false
        }


    }

    /**
     * Handler on the main thread that runs connectRunnable as the connect timeout.
     */
    private var connectHandler = Handler()
    /**
     * Runs only if no BtConnectEvent arrives within 20 seconds of the connect request;
     * btConnectStatus and onDestroy remove it.
     */
    private var connectRunnable = object : Runnable {
        override fun run() {
            avLoading!!.hide()
            BluetoothManager.cancelConnect()
            Toast.makeText(
                this@AppFaceActivity, getString(R.string.connect_failure), Toast.LENGTH_SHORT
            ).show()
        }
    }
    private var builder: AlertDialog.Builder? = null

    /**
     * Connecting starts only on confirm, using the stored address, and the loading indicator stays
     * up until btConnectStatus or the timeout hides it.
     */
    private fun showConnectDeviceDialog() {
        builder = AlertDialog.Builder(this@AppFaceActivity)
            .setMessage(getString(R.string.connect_alert))
            .setPositiveButton(getString(R.string.sure),
                object : DialogInterface.OnClickListener {
                    override fun onClick(p0: DialogInterface?, p1: Int) {
                        avLoading!!.smoothToShow()
                        BluetoothManager.connect(
                            this@AppFaceActivity, ShareUtils.getBluetoothMac())
                        // 20 * 1000 ms is a 20 s timeout; a second confirmation posts another
                        // copy, and removeCallbacks clears every pending copy of this runnable.
                        connectHandler.postDelayed(connectRunnable, 20 * 1000L)
                    }

                }).setNegativeButton(getString(R.string.cancel),
                object : DialogInterface.OnClickListener {
                    override fun onClick(p0: DialogInterface?, p1: Int) {
                        p0?.dismiss()
                    }

                })

        builder!!.create().show()

    }

    /**
     * Feeds devices found during a scan into the device popup. Devices found before the popup
     * exists, by a scan that another app started, are ignored.
     */
    private val mReceiver = object : BroadcastReceiver() {
        override fun onReceive(p0: Context?, intent: Intent) {
            val action: String? = intent.action
            if (BluetoothDevice.ACTION_FOUND == action) {
                val device: BluetoothDevice? =
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                if (device != null) {
                    pop?.addDevice(device)
                }
            }

            // When discovery starts or finishes
            when (action) {
                BluetoothAdapter.ACTION_DISCOVERY_STARTED -> {
                    Log.d("TAG", "开始扫描...")
                }
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    Log.d("TAG", "扫描结束.")
                }
            }
        }
    }

    /**
     * The same receiver is registered under three filters, one per action, and
     * unRegisterBlueBrocast removes it with a single call.
     */
    private fun registerBlueBrocast() {
        //注册扫描到设备的广播
        var filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
        registerReceiver(mReceiver, filter)
        //注册扫描开始广播
        var startfilter = IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
        registerReceiver(mReceiver, startfilter)
        //注册扫描蓝牙结束广播
        var stopfilter = IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        registerReceiver(mReceiver, stopfilter)
    }

    private fun unRegisterBlueBrocast() {
        unregisterReceiver(mReceiver)
    }


    /**
     * Teardown mirrors onCreate: EventBus, service, sensor, BLE link, pending timeout, floating
     * button and receivers. Leaving the timeout posted would touch views after the activity is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        //EventBus 解除订阅(注销)
        EventBus.getDefault().unregister(this)
        if (mServiceIntent != null) {
            stopService(mServiceIntent)
        }
        if (mSensorManager != null) {
            this.mSensorManager!!.unregisterListener(mySennerEnventListenner)
        }
        if (mConnectedDevice != null) {
            BluetoothManager.disConnectBle(mConnectedDevice!!)
        }

        connectHandler.removeCallbacks(connectRunnable)
        // ivWeight is created in onCreate, so it is non-null; the attachment check covers sessions
        // where the button was never added or was already removed.
        if (ivWeight!!.isAttachedToWindow) {
            windowManager.removeView(ivWeight)
        }

        unRegisterBlueBrocast();

    }

    /**
     * Delivered on the main thread, so the timeout cancel, the loading hide and the view updates
     * all run there, and runOnUiThread runs its block at once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun btConnectStatus(connectEvent: BtConnectEvent) {

        connectHandler.removeCallbacks(connectRunnable)
        avLoading!!.hide()
        if (connectEvent.isConnected) {
            // Storing the device enables the coordinate writes in onGetMessage.
            mConnectedDevice = connectEvent.bluetoothDev
            runOnUiThread(object : Runnable {
                override fun run() {

                    // A successful connect closes the device list if it is open.
                    if (pop != null && pop!!.isShowing) pop!!.dismiss();
                    ivBluetooth!!.setImageResource(R.drawable.ic_new_ble_open);
                    Toast.makeText(
                        this@AppFaceActivity, resources.getString(R.string.app_ble_connected),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            })

        } else {
            runOnUiThread(object : Runnable {
                override fun run() {
                    // Clearing the device stops onGetMessage from writing coordinates.
                    mConnectedDevice = null
                    ivBluetooth!!.setImageResource(R.drawable.ic_new_ble_close);
                    Toast.makeText(
                        this@AppFaceActivity,
                        resources.getString(R.string.app_ble_disconnected), Toast.LENGTH_SHORT
                    ).show()
                }
            })
        }
    }

    inner class MyConnection : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName?, iBinder: IBinder?) {
            // The cast expects the service's ScreenshotBinder; the binder is kept so
            // onActivityResult can reach the service's projection manager.
            mBinder = iBinder as FaceScreenshotService.ScreenshotBinder
            mBinder?.startScreenShot(this@AppFaceActivity)
        }

        override fun onServiceDisconnected(componentName: ComponentName?) {}
    }

    /**
     * Maps accelerometer readings to one of four orientations for onGetMessage.
     */
    private inner class MySennerEnventListenner : SensorEventCallback() {
        override fun onSensorChanged(event: SensorEvent) {
            val sensor = event.sensor
            if (sensor.type == Sensor.TYPE_ACCELEROMETER) {
                var x = event.values[0]
                var y = event.values[1]
                var z = event.values[2]
                // x between -5 and 5 means upright or upside down, told apart by the sign of y,
                // with y of 0 counting as upside down. Example: x 7 gives ORIENTATION_LEFT and x
                // -7 gives ORIENTATION_RIGHT. Readings of exactly 5 or -5, or of magnitude 10 or
                // more, match no branch and keep the previous value.
                if (x > -5f && x < 5) {
                    if (y > 0) {
                        Log.d("MySennerEnventListenner", "Orientation:竖直方向")
                        screenOrient = GLCameraView.ORIENTATION_VER_POSI;
                    } else {
                        screenOrient = GLCameraView.ORIENTATION_VER_NAVI;
                        Log.d("MySennerEnventListenner", "Orientation:倒立方向")
                    }
                } else if (x > 5 && x < 10) {
                    screenOrient = GLCameraView.ORIENTATION_LEFT;
                    Log.d("MySennerEnventListenner", "Orientation:左侧")
                } else if (x < -5 && x > -10) {
                    screenOrient = GLCameraView.ORIENTATION_RIGHT;
                    Log.d("MySennerEnventListenner", "Orientation:右侧")
                }
                Log.d("MySennerEnventListenner", "onSensorChanged Orientation:$x,$y,$z")
            }

        }

    }

    /**
     * Binding, not starting, the service; stopOpenService unbinds this connection, which ends the
     * service and its capture.
     */
    private fun startOpenService() {
        mServiceIntent = Intent(this@AppFaceActivity, FaceScreenshotService::class.java)
        myConnection = MyConnection()
        this@AppFaceActivity.bindService(
            mServiceIntent!!,
            myConnection!!, Context.BIND_AUTO_CREATE
        )
        // Marked as running as soon as the bind is requested, before the service has connected or
        // the capture is granted; onActivityResult clears it when the capture is declined.
        startFollow!!.tag = true

    }

    fun connectBluetooth(view: View) {
        // The popup is created once and reused; mReceiver feeds found devices into it while it
        // exists.
        if (pop == null) {
            pop = BluetoothDevicePop(this);
        }
        pop!!.show();
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * The app list is created once; each choice records its position and starts following when it
     * is not already running.
     */
    fun startAppSelect(view: View) {
        if (appPop == null) {
            appPop = AppSelectPop(this);
            appPop!!.setOnItemSelectListener(object : AppSelectPop.OnItemSelectListener {
                override fun onItemSelect(position: Int) {
                    cSelectPos = position

                    // Already following: the running capture goes on, with no second binding
                    // and no second floating button.
                    if (!(startFollow!!.tag as Boolean)) startOpenService();

                }

            });
        }
        appPop!!.show();

    }

    /**
     * Back first closes an open popup; otherwise it opens the home screen instead of finishing, so
     * the activity is not destroyed and its service binding and Bluetooth link remain.
     */
    override fun onBackPressed() {
        if (pop != null && pop!!.isShowing) {
            pop!!.dismiss();
            return
        }
        if (appPop != null && appPop!!.isShowing) {
            appPop!!.dismiss();
            return
        }
        val intent = Intent(Intent.ACTION_MAIN)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.addCategory(Intent.CATEGORY_HOME) // 添加跳转到Home界面响应代码
        startActivity(intent)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetMessage(message: FaceEventBus) {
        // Two face formats arrive: a list with rectangles in opencvFaces, or, when that is null,
        // the faces list with midpoints.
        if (message.opencvFaces != null) {
            val faces = message.opencvFaces
            if (faces.size == 0) return;
            // Only the widest rectangle is tracked; on equal widths the earlier face wins.
            var maxFaceRect = faces[0].faceRect
            for (i in 1 until faces.size) {
                if (faces[i].faceRect.width > maxFaceRect.width) {
                    maxFaceRect = faces[i].faceRect
                }
            }
            // Centre of the rectangle; for example x 60 and width 24 give 72.
            val mMidX = (maxFaceRect.x + maxFaceRect.width / 2)
            val mMidY = (maxFaceRect.y + maxFaceRect.height / 2)
            var pointX: Float
            var pointY: Float
            // Rotates the centre, scaled by 5, into screen space for the current orientation.
            // Worked example, upright on a 1080 x 2340 screen: centre (72, 200) gives (360, 1000),
            // sent as 33 and 42 percent. Held left, the same centre gives x 1080 - 1000 = 80 and y
            // 360, sent as 7 and 15.
            if (screenOrient == GLCameraView.ORIENTATION_LEFT) {
                pointX = ScreenUtils.getScreenWidth(this) - mMidY * 5f
                pointY = mMidX * 5f
            } else if (screenOrient == GLCameraView.ORIENTATION_RIGHT) {
                pointX = mMidY * 5f
                pointY = ScreenUtils.getScreenHeight(this) - mMidX * 5f
            } else if (screenOrient == GLCameraView.ORIENTATION_VER_NAVI) {
                pointX = ScreenUtils.getScreenWidth(this) - mMidX * 5f
                pointY = ScreenUtils.getScreenHeight(this) - mMidY * 5f
            } else {
                pointX = mMidX * 5f
                pointY = mMidY * 5f
            }
            Log.d(
                "FaceEventBus",
                "pointX:" + (pointX / ScreenUtils.getScreenWidth(this) * 100f).toInt() + "   pointY:" + (pointY / ScreenUtils.getScreenHeight(
                    this
                ) * 100f).toInt()
            )
            // toInt truncates the percentages toward zero and nothing clamps them, so a point
            // scaled past a screen edge sends values below 0 or above 100.
            if (mConnectedDevice != null) {
                BluetoothManager.wirteValue(
                    mConnectedDevice!!,
                    (pointX / ScreenUtils.getScreenWidth(this) * 100f).toInt(),
                    (pointY / ScreenUtils.getScreenHeight(
                        this
                    ) * 100f).toInt()
                )
            }


        } else {
            val faces = message.faces
            Log.d("FaceEventBus", "faces Size: " + faces.size)
            // Unlike the rectangle branch, each face here triggers its own write; a null entry
            // ends the handler and skips the faces after it.
            for (face in faces) {
                if (face == null) return
                Log.d("FaceEventBus", "confidence: " + face.confidence())
                Log.d("FaceEventBus", "face[ ]: " + face.eyesDistance())
                val mid = PointF()
                // The midpoint comes back through mid and is mapped the same way as the rectangle
                // centre above.
                face.getMidPoint(mid)
                var pointX: Float
                var pointY: Float
                if (screenOrient == GLCameraView.ORIENTATION_LEFT) {
                    pointX = ScreenUtils.getScreenWidth(this) - mid.y * 5f
                    pointY = mid.x * 5f
                } else if (screenOrient == GLCameraView.ORIENTATION_RIGHT) {
                    pointX = mid.y * 5f
                    pointY = ScreenUtils.getScreenHeight(this) - mid.x * 5f
                } else if (screenOrient == GLCameraView.ORIENTATION_VER_NAVI) {
                    pointX = ScreenUtils.getScreenWidth(this) - mid.x * 5f
                    pointY = ScreenUtils.getScreenHeight(this) - mid.y * 5f
                } else {
                    pointX = mid.x * 5f
                    pointY = mid.y * 5f
                }

                if (mConnectedDevice != null) {
                    BluetoothManager.wirteValue(
                        mConnectedDevice!!,
                        (pointX / ScreenUtils.getScreenWidth(this) * 100f).toInt(),
                        (pointY / ScreenUtils.getScreenHeight(
                            this
                        ) * 100f).toInt()
                    )
                }

            }
        }


    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request 123 with RESULT_OK builds a projection from the bound service's manager and
        // hands it back through getBitmap. If the service has not connected yet, mBinder is null
        // and only the floating button and the texts change.
        if (resultCode == RESULT_OK && requestCode == 123) {
            if (mBinder != null) {
                var projection: MediaProjection =
                    mBinder!!.service.mediaProjectionManager!!.getMediaProjection(
                        resultCode,
                        data!!
                    )
                mBinder!!.getBitmap(projection)
            }

            // The overlay permission requested in onCreate is checked again here, because its own
            // result code 100 is not handled.
            if (Settings.canDrawOverlays(this)) {
                addWindowWeight();
            }
            startFollow!!.text = this@AppFaceActivity.resources.getText(R.string.app_stop_follow)
            tvDes!!.text = getString(R.string.conn_des)
            Toast.makeText(
                this@AppFaceActivity, getString(R.string.bk_follow_start), Toast.LENGTH_SHORT
            ).show()
        } else if (requestCode == 123 && startFollow!!.tag as Boolean) {
            // Capture declined: tracking never started, so the next tap on start starts it again.
            unbindService(myConnection!!)
            startFollow!!.tag = false
        }
    }
}
