/*
 * Robolectric tests for AppFaceActivity's device-list popup and the link it makes. They cover
 * which scan results become rows, what a connection saves and shows, how a dropped link is
 * reported, the saved-device reconnect dialog with its timeout, and how back closes popups before
 * leaving. Each test sets up CameraMainActivity, optionally stores a MAC, then builds
 * AppFaceActivity. Private views and the popup are reached by reflection on field names.
 * Connection states are fed straight into the GATT callback the app registered with Robolectric's
 * shadow.
 */
package com.elvomex.yt.ui

import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elvomex.yt.bluetooth.BluetoothDevicePop
import com.elvomex.yt.bluetooth.BluetoothManager
import com.elvomex.yt.bluetooth.ConnectedDevice
import com.elvomex.yt.pop.AppSelectPop
import com.elvomex.yt.utils.ShareUtils
import com.ralrinor.cameraapi.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.util.UUID
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppFaceBluetoothTest {
    /**
     * A getter, so each use reads the default adapter of the running test's environment.
     */
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()
    /**
     * Kept so teardown can close the activity each test built.
     */
    private var face: ActivityController<AppFaceActivity>? = null

    /**
     * The MAC is stored before AppFaceActivity is built, because the saved-device tests expect its
     * reconnect dialog right after launch.
     */
    private fun launch(savedMac: String = ""): AppFaceActivity {
        Robolectric.buildActivity(CameraMainActivity::class.java).setup()
        if (savedMac.isNotEmpty()) ShareUtils.saveBluetoothMac(savedMac)
        face = Robolectric.buildActivity(AppFaceActivity::class.java).setup()
        return face!!.get()
    }

    @After
    fun destroy() {
        // The ?. chain also lets teardown run when a test failed before launch assigned the
        // controller.
        face?.pause()?.stop()?.destroy()
    }

    private fun device(mac: String, name: String?): BluetoothDevice {
        // The shadow takes a null name, which lets a test report an unnamed device.
        val device = adapter.getRemoteDevice(mac)
        shadowOf(device).setName(name)
        return device
    }

    private fun found(activity: AppFaceActivity, device: BluetoothDevice) {
        // The broadcast reaches receivers only when the main looper runs, so idle() lets the popup
        // handle it before the test goes on.
        activity.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Reads AppFaceActivity's private field named pop, so renaming that field breaks these tests
     * at run time.
     */
    private fun pop(activity: AppFaceActivity) = ReflectionHelpers.getField<BluetoothDevicePop>(activity, "pop")

    private fun rows(activity: AppFaceActivity): RecyclerView {
        val list = ReflectionHelpers.getField<RecyclerView>(pop(activity), "rcDeviceView")
        // A RecyclerView creates row views only during layout. The list is therefore measured 1080
        // wide and at most 1920 tall, then laid out, before getChildAt can return rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        return list
    }

    /** Connects through the first row, with the device offering the given characteristic in service fff0. */
    private fun connectFirstRow(activity: AppFaceActivity, device: BluetoothDevice, characteristic: String): BluetoothGatt {
        // single() also asserts that the click opened exactly one GATT connection.
        rows(activity).getChildAt(0).findViewById<Button>(R.id.btn_go_connect).performClick()
        val gatt = shadowOf(device).bluetoothGatts.single()
        val service = BluetoothGattService(UUID.fromString(BluetoothDevicePop.mServiceUUID), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(BluetoothGattCharacteristic(UUID.fromString(characteristic), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        // Service discovery on this GATT then finds the service with the given characteristic.
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        return gatt
    }

    /** Records what the popup tells its connect listener. */
    private fun listen(activity: AppFaceActivity): MutableList<String> {
        // Entries are kept in callback order, so the assertions also check how often and in what
        // sequence the listener was told.
        val told = mutableListOf<String>()
        pop(activity).setOnBluetoothConnectListenner(object : BluetoothDevicePop.OnBluetoothConnectListenner {
            override fun connected(connectedDevice: ConnectedDevice) { told.add("connected " + connectedDevice.gatt!!.device.address) }
            override fun disConnected() { told.add("disconnected") }
        })
        return told
    }

    /**
     * createdFromResId shows which drawable resource the bluetooth icon was last set from.
     */
    private fun icon(activity: AppFaceActivity) =
        shadowOf(activity.findViewById<ImageView>(R.id.iv_app_bluetooth).drawable).createdFromResId

    /** The screen and the popup's listener both show the connected device as gone. */
    private fun assertDisconnected(activity: AppFaceActivity, told: List<String>) {
        assertEquals(R.drawable.ic_new_ble_close, icon(activity))
        assertEquals(activity.getString(R.string.app_ble_disconnected), ShadowToast.getTextOfLatestToast())
        // Exactly one connect and then one disconnect, with nothing repeated.
        assertEquals(listOf("connected 00:11:22:33:44:55", "disconnected"), told)
    }

    @Test
    fun findsOnlyEaipaiOnceAndConnectsThenDisconnects() {
        val activity = launch()
        val eaipai = device("00:11:22:33:44:55", "Eaipai")
        // found by a scan that another app runs before the popup exists: ignored
        found(activity, eaipai)
        // Opening the popup starts classic discovery.
        activity.findViewById<View>(R.id.iv_app_bluetooth).performClick()
        assertTrue(adapter.isDiscovering)
        // Of these four reports only one becomes a row: the others carry a different name, no
        // name, or an address already listed.
        listOf(eaipai, device("00:11:22:33:44:66", "eaipai2"), device("00:11:22:33:44:77", null), eaipai)
            .forEach { found(activity, it) }
        // the low-energy scan runs beside the discovery and feeds the same list
        val leScan = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
        // The LE report of :55 is again a repeat. :88 has the expected name and a new address, so
        // it becomes the second row, and rows keep the order in which they were found.
        listOf(eaipai, device("00:11:22:33:44:88", "Eaipai"))
            .forEach { leScan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(it, null, -50, 0)) }
        val list = rows(activity)
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals("Eaipai", list.getChildAt(0).findViewById<TextView>(R.id.tv_adapter_device_name).text.toString())
        assertEquals("00:11:22:33:44:55", list.getChildAt(0).findViewById<TextView>(R.id.tv_adapter_device_mac).text.toString())
        assertEquals("00:11:22:33:44:88", list.getChildAt(1).findViewById<TextView>(R.id.tv_adapter_device_mac).text.toString())

        // Set before connecting, so the connect callback is recorded too.
        val told = listen(activity)
        val gatt = connectFirstRow(activity, eaipai, BluetoothDevicePop.mWriteCharacteristicUUID)
        // A usable connection stores the MAC, closes the popup, stops the LE scan, turns the icon
        // to open and shows the connected toast.
        assertEquals("00:11:22:33:44:55", ShareUtils.getBluetoothMac())
        assertFalse(pop(activity).isShowing)
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
        assertEquals(R.drawable.ic_new_ble_open, icon(activity))
        assertEquals(activity.getString(R.string.app_ble_connected), ShadowToast.getTextOfLatestToast())

        // A clean disconnect on the same GATT.
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        assertDisconnected(activity, told)
    }

    @Test
    fun linkDroppedWithAnErrorStatusShowsDisconnected() {
        val activity = launch()
        activity.findViewById<View>(R.id.iv_app_bluetooth).performClick()
        val eaipai = device("00:11:22:33:44:55", "Eaipai")
        found(activity, eaipai)
        val told = listen(activity)
        val gatt = connectFirstRow(activity, eaipai, BluetoothDevicePop.mWriteCharacteristicUUID)
        // 8: the link timed out
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED)
        // An error status still counts as a disconnect, with the same icon, toast and callbacks as
        // a clean one.
        assertDisconnected(activity, told)
    }

    @Test
    fun deviceWithoutTheWriteCharacteristicIsNotConnected() {
        val activity = launch()
        activity.findViewById<View>(R.id.iv_app_bluetooth).performClick()
        val eaipai = device("00:11:22:33:44:55", "Eaipai")
        found(activity, eaipai)
        // The device offers only a characteristic under another UUID. The link is not taken up: no
        // MAC is stored, the popup stays open and the icon stays closed.
        connectFirstRow(activity, eaipai, "0000fff1-0000-1000-8000-00805f9b34fb")
        assertEquals("", ShareUtils.getBluetoothMac())
        assertTrue(pop(activity).isShowing)
        assertEquals(R.drawable.ic_new_ble_close, icon(activity))
    }

    @Test
    fun savedDeviceIsReconnectedAndTimesOutAfterTwentySeconds() {
        // A saved MAC makes the activity ask at launch whether to reconnect.
        val activity = launch("00:11:22:33:44:55")
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Confirming shows the spinner and opens a GATT to the saved address, kept in
        // BluetoothManager.connectGatt.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val spinner = activity.findViewById<View>(R.id.avi)
        assertEquals(View.VISIBLE, spinner.visibility)
        val gatt = BluetoothManager.connectGatt!!
        assertEquals("00:11:22:33:44:55", gatt.device.address)

        // No connected state is ever reported. After 20 seconds of looper time the attempt gives
        // up, hiding the spinner and showing connect_failure.
        shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.SECONDS)
        assertEquals(View.GONE, spinner.visibility)
        assertEquals(activity.getString(R.string.connect_failure), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cancellingTheReconnectDialogClosesIt() {
        val activity = launch("00:11:22:33:44:55")
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Declining closes the dialog without starting a connection spinner.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.avi).visibility)
    }

    @Test
    fun withoutSavedDeviceTheSnackbarOpensTheDeviceList() {
        val activity = launch()
        // idle lets the snackbar appear before its action is clicked. Without a saved MAC that
        // action opens the device list.
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        assertTrue(pop(activity).isShowing)
    }

    @Test
    fun backClosesPopupsBeforeGoingHome() {
        val activity = launch()
        activity.findViewById<View>(R.id.iv_app_bluetooth).performClick()
        found(activity, device("00:11:22:33:44:55", "Eaipai"))
        // The first back closes the device popup, stops discovery and empties the list, even
        // though one device had been found.
        activity.onBackPressed()
        assertFalse(pop(activity).isShowing)
        assertFalse(adapter.isDiscovering)
        assertEquals(0, rows(activity).adapter!!.itemCount)

        activity.findViewById<View>(R.id.btn_select_app).performClick()
        val appPop = ReflectionHelpers.getField<AppSelectPop>(activity, "appPop")
        assertTrue(appPop.isShowing)
        // Back now closes the app popup only.
        activity.onBackPressed()
        assertFalse(appPop.isShowing)
        // peek leaves the queue as it is. A null here means that press started no HOME intent.
        assertEquals(null, shadowOf(activity).peekNextStartedActivity()?.takeIf { it.hasCategory(Intent.CATEGORY_HOME) })

        // With no popup open, back starts the home screen instead of finishing the activity.
        activity.onBackPressed()
        assertTrue(shadowOf(activity).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        assertFalse(activity.isFinishing)
    }
}
