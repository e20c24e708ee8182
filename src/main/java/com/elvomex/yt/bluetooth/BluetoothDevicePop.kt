/*
 * Shows a full-screen popup that lists nearby Bluetooth devices named exactly "Eaipai" and opens a
 * GATT connection to the one the user picks. Devices come in through the scan callback, the
 * discovery receiver or addDevice(). Each path drops duplicates by address and adds nothing until
 * show() has created the adapter. show() builds the list once, then starts a scan, and dismissing
 * the popup stops the scan and clears the list. The tapped device's GATT events reach
 * gattCallback, which looks up a fixed service and write characteristic, stores them as
 * mConnDevice and reports connect or disconnect to the single registered listener.
 */
package com.elvomex.yt.bluetooth

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrinor.cameraapi.R
import com.elvomex.yt.utils.log
import java.util.UUID

class BluetoothDevicePop(context: Context) : PopupWindow.OnDismissListener {
    private var contentView: View? = null
    private var context: Context? = null
    private var rcDeviceView: RecyclerView? = null
    private var popwindow: PopupWindow? = null
    /**
     * Handles classic discovery broadcasts. ACTION_FOUND devices go through the same dedup and
     * name filter as the scan callbacks, and the start and finish actions are only logged.
     */
    var mReceiver: BroadcastReceiver
    /**
     * Stays null until the first show(). Every add path checks it first, so devices reported
     * before then are dropped rather than queued.
     */
    private var devicesAdapter: BluetoothDevicesAdapter? = null

    init {
        this.context = context

        contentView = View.inflate(context, R.layout.pop_devices, null)
        rcDeviceView = contentView?.findViewById(R.id.rc_device)

        rcDeviceView?.layoutManager = LinearLayoutManager(context)


        // MATCH_PARENT on both axes makes the popup cover the window. The transparent background
        // together with isOutsideTouchable lets a touch outside the content dismiss it.
        popwindow = PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        popwindow?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popwindow?.isOutsideTouchable = true
        popwindow?.setOnDismissListener(this)

        popwindow?.isTouchable = true


        // A tap on the content area, outside the row buttons, dismisses the popup, which runs
        // onDismiss() and stops the scan.
        contentView?.setOnClickListener({
            popwindow?.dismiss()
        })

        mReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val action = intent.action
                if (BluetoothAdapter.ACTION_DISCOVERY_STARTED == action) {
                    Log.d("onReceive", "开始扫描...")
                }
                if (BluetoothDevice.ACTION_FOUND == action) {
                    val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                            ?: return
                    if (devicesAdapter != null) {
                        // forEach is inline, so this return leaves onReceive itself. A second
                        // broadcast for an address already in the list therefore adds nothing.
                        devicesAdapter?.data?.forEach {
                            if (it.address == device.address)
                                return
                        }
                        if (device.name == null) return
                        if (device.name == "Eaipai") {
                            log("device:" + device.address)
                            devicesAdapter?.data?.add(device)
                            devicesAdapter?.notifyDataSetChanged()
                        }
                    }

                }
                if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED == action) {
                    Log.d("onReceive", "扫描结束.")
                }
            }
        }

    }

    /**
     * Reads the PopupWindow's flag directly, so it is only meaningful once init has created
     * popwindow.
     */
    val isShowing: Boolean
        get() = popwindow?.isShowing!!


    fun dismiss() {
        popwindow?.dismiss()
    }

    /**
     * Clears the device list but keeps the adapter, so the next show() reuses it and begins from
     * an empty list.
     */
    override fun onDismiss() {
        BluetoothManager.stopScan()
        if (devicesAdapter != null)
            devicesAdapter?.data?.clear()
    }

    /**
     * Both overloads apply the same rule in order: no adapter, a known address or a null name ends
     * the call, and only the exact name "Eaipai" is added. For example, two results with the same
     * address add one row, because the second hits the non-local return inside forEach.
     */
    private var bluetoothCallBack = object : BluetoothManager.OnBluetoothScanCallBack {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            if (result == null)
                return

            if (devicesAdapter != null) {
                devicesAdapter?.data?.forEach {
                    if (it.address == result.device.address)
                        return
                }
                if (result.device.name == null) return
                if (result.device.name == "Eaipai") {
                    log("device:" + result.device.address)
                    devicesAdapter?.data?.add(result.device)
                    devicesAdapter?.notifyDataSetChanged()
                }
            }
        }

        override fun onScanResult(device: BluetoothDevice) {
            if (devicesAdapter != null) {
                devicesAdapter?.data?.forEach {
                    if (it.address == device.address)
                        return
                }
                if (device.name == null) return
                if (device.name == "Eaipai") {
                    log("device:" + device.address)
                    devicesAdapter?.data?.add(device)
                    devicesAdapter?.notifyDataSetChanged()
                }
            }
        }

    }

    /**
     * On the first call it creates an empty adapter and the connect-click handler, and on later
     * calls it only refreshes the list. Each call then shows the popup and starts a fresh scan
     * that runs until dismissal.
     */
    fun show() {
        if (devicesAdapter == null) {
            devicesAdapter = BluetoothDevicesAdapter(arrayListOf())
            rcDeviceView?.adapter = devicesAdapter
            // autoConnect is false, so this is a single direct connection attempt. Results go to
            // the popup's gattCallback, which hands each one to BluetoothManager.gattCallback first.
            devicesAdapter?.setOnItemChildClickListener { baseQuickAdapter, view, position ->
                log("点击连接设备：${devicesAdapter?.data?.get(position)?.address}")
                devicesAdapter!!.data[position].connectGatt(context!!, false, gattCallback)
            }

        } else
            devicesAdapter?.notifyDataSetChanged()
        // Needs the constructor's context to be an Activity; the cast throws otherwise. The decor
        // view is used as the anchor, so the full-size popup drops from the top of the window.
        popwindow?.showAsDropDown((context as Activity).window.decorView)
        BluetoothManager.startScan(bluetoothCallBack)
    }


    /**
     * Passed to connectGatt for every device tapped in the list, so all connections made from this
     * popup share these handlers and the listener below.
     */
    private var gattCallback: BluetoothGattCallback? = object : BluetoothGattCallback() {
        override fun onCharacteristicRead(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            super.onCharacteristicRead(gatt, characteristic, status)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            super.onCharacteristicWrite(gatt, characteristic, status)
            Log.d("ConnectedDevice", "sendMessageSuccess:" + characteristic!!.value)
        }

        // BluetoothManager.gattCallback saves the MAC and posts the BtConnectEvent; this callback
        // only keeps mConnDevice and tells the listener.
        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            BluetoothManager.gattCallback.onServicesDiscovered(gatt, status)
            log("发现服务正常，可以正常通讯")
            // If the service or the write characteristic is missing, the method only logs.
            // mConnDevice keeps its previous value and the listener is not called.
            val gattService = gatt?.getService(UUID.fromString(mServiceUUID))
            if (gattService != null) {
                log("发现指定服务")
                val writeCharacteristic = gattService.getCharacteristic(UUID.fromString(mWriteCharacteristicUUID))
                if (writeCharacteristic != null) {
                    log("指定特征发现成功")
                    // Each successful discovery replaces mConnDevice with a new holder of the
                    // gatt, the service and the write characteristic, which connected() then
                    // receives.
                    mConnDevice = ConnectedDevice(gatt, gattService, writeCharacteristic)
                    if (onBluetoothConnectListenner != null)
                        onBluetoothConnectListenner!!.connected(mConnDevice!!)
                } else {
                    log("指定特征发现失败")
                }
            } else {
                log("没有发现指定服务，请确定服务UUID是否正常")
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
            super.onDescriptorWrite(gatt, descriptor, status)
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            // BluetoothManager.gattCallback discovers the services after a successful connect and
            // closes the client on a disconnect or a failure.
            BluetoothManager.gattCallback.onConnectionStateChange(gatt, status, newState)
            // Any non-success status reports disConnected() whatever newState is. A successful
            // status reports only the transition to STATE_DISCONNECTED, while STATE_CONNECTED
            // waits for onServicesDiscovered to call connected().
            if (status == BluetoothGatt.GATT_SUCCESS) {
                log("gatt connect success")
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    log("Bluetooth 已连接")
                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    log("Bluetooth 断开连接")
                    if (onBluetoothConnectListenner != null)
                        onBluetoothConnectListenner!!.disConnected()
                }
            } else {
                log("gatt connect failure error code " + status)
                if (onBluetoothConnectListenner != null)
                    onBluetoothConnectListenner!!.disConnected()
            }
        }

    }
    /**
     * Holds the last device that passed service discovery. Nothing in this class resets it on
     * disconnect.
     */
    var mConnDevice: ConnectedDevice? = null

    interface OnBluetoothConnectListenner {
        fun connected(connectedDevice: ConnectedDevice)
        fun disConnected()
    }

    /**
     * Holds only one listener, so calling the setter again replaces the previous one. While it is
     * null, connection events are only logged.
     */
    private var onBluetoothConnectListenner: OnBluetoothConnectListenner? = null

    fun setOnBluetoothConnectListenner(onBluetoothConnectListenner: OnBluetoothConnectListenner) {
        this.onBluetoothConnectListenner = onBluetoothConnectListenner
    }


    /**
     * Lets outside code feed in devices under the same rules as the scan callback: the adapter
     * must exist, duplicate addresses and null names are skipped, and only "Eaipai" is added.
     */
    fun addDevice(device: BluetoothDevice) {
        if (devicesAdapter != null) {
            devicesAdapter?.data?.forEach {
                if (it.address == device.address)
                    return
            }
            if (device.name == null) return
            if (device.name == "Eaipai") {
                log("device:" + device.address)
                devicesAdapter?.data?.add(device)
                devicesAdapter?.notifyDataSetChanged()
            }
        }

    }

    /**
     * These strings are parsed with UUID.fromString in onServicesDiscovered to find the service
     * and the characteristic used for writes.
     */
    companion object {
        const val mServiceUUID = "0000fff0-0000-1000-8000-00805f9b34fb";
        const val mWriteCharacteristicUUID = "0000fff2-0000-1000-8000-00805f9b34fb";

    }
}
