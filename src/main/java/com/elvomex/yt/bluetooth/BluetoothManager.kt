/*
 * Wraps Android Bluetooth in one shared companion object: init fetches the default adapter and
 * asks the activity to enable Bluetooth, and later calls return early or report false while that
 * adapter is null. startScan runs classic discovery together with an LE scan whose hits go to the
 * registered OnBluetoothScanCallBack. connect opens a GATT client whose callback discovers
 * services; once the expected service and write characteristic turn up, it stores them in
 * mConnDevice, saves the MAC and posts a BtConnectEvent on EventBus. wirteValue then sends masked
 * coordinates through that characteristic.
 */
package com.elvomex.yt.bluetooth

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.util.Log
import com.elvomex.yt.utils.ShareUtils
import com.elvomex.yt.utils.log
import java.util.UUID
import org.greenrobot.eventbus.EventBus

class BluetoothManager {

    /**
     * Receives LE scan hits; only the ScanResult overload is invoked in this file, from
     * scanCallBack.
     */
    interface OnBluetoothScanCallBack {
        //ScanResult： 蓝牙扫描结果类 扫描蓝牙广播的返回结果
        /**
         * 蓝牙扫描结果类
         * 记录了设备的信号强度、扫描记录和设备详情
         */
        fun onScanResult(callbackType: Int, result: ScanResult?)
        fun onScanResult(device: BluetoothDevice)
    }

    companion object {
        /**
         * Set only by init; startScan and connect bail out while it is null, so init must run
         * first.
         */
        private var bluetoothAdapter: BluetoothAdapter? = null
        private var bluetoothLeScanner: BluetoothLeScanner? =
            null//手机在进行蓝牙连接之前需要知道周边有哪些设备,以便找到需要连接的设备位置，这个类就是用来帮助找到相应的蓝牙设备。
        /**
         * Handle from the latest connect, present before service discovery finishes; mConnDevice
         * is only filled once the write characteristic is found.
         */
        var connectGatt: BluetoothGatt? = null
        var mConnDevice: ConnectedDevice? = null

        /**
         * Each startScan replaces this listener; stopScan leaves it set.
         */
        private var mscanCallBack: OnBluetoothScanCallBack? = null

        /**
         * initialize bluetooth adapter
         *
         * @param activity activity used to request enabling bluetooth
         */

        fun init(
            activity: Activity
        ) {
            /*==================打开蓝牙====================*/
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            //step 1:Get BluetoothAdapter
            //step 2:开启蓝牙
            if (bluetoothAdapter == null) { // 说明该设备不支持蓝牙
                log("该设备不支持蓝牙！")
                return
            } else {
                if (!bluetoothAdapter!!.isEnabled) {//如果该设备当前没有开启蓝牙
                    val intentBluetoothEnable = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    // Request code 100 comes back to the activity's onActivityResult; this method
                    // does not wait for the user's answer, so the adapter may still be off
                    // afterwards.
                    activity.startActivityForResult(intentBluetoothEnable, 100)
                }
                log("蓝牙已打开")
            }
        }

        /*
         *
         * 开始扫描蓝牙设备
         * @param mscanCallBack :扫描回调
         */
        fun startScan(mscanCallBack: OnBluetoothScanCallBack) {
            if (bluetoothAdapter == null) { // 说明该设备不支持蓝牙
                log("该设备不支持蓝牙！搜索失败")
                return
            }

            this.mscanCallBack = mscanCallBack
            log("开始搜索了")
            // Classic discovery reports devices through system broadcasts, not through
            // scanCallBack, so only LE results reach mscanCallBack from here.
            bluetoothAdapter!!.startDiscovery()
            // The LE scanner is null while Bluetooth is off; then only the discovery above runs.
            bluetoothLeScanner = bluetoothAdapter!!.bluetoothLeScanner
            bluetoothLeScanner?.startScan(scanCallBack)
        }

        /*
         * 是否正在扫描蓝牙设备
         */
        fun isScanIng(): Boolean {
            // Reflects classic discovery only; a running LE scan on its own yields false.
            var isDiscovering = false
            bluetoothAdapter?.apply {
                isDiscovering = bluetoothAdapter?.isDiscovering!!
            }
            return isDiscovering
        }

        fun stopScan() {
            if (null != bluetoothAdapter) {
                bluetoothAdapter!!.cancelDiscovery()
            }
            if (null == scanCallBack) {//扫描回调为null的时候直接返回
                return
            }
            //bluetoothLeScanner有可能为null. The LE scan outlasts the discovery cancelled above; the
            // adapter hands out no LE scanner once Bluetooth is off, and the scan has ended then.
            if (null == bluetoothLeScanner || null == bluetoothAdapter!!.bluetoothLeScanner) {
                return
            }
            bluetoothLeScanner?.stopScan(scanCallBack)
        }


        //写数据
        fun wirteValue(device: ConnectedDevice, x: Int, y: Int) {
            Log.d("ConnectedDevice", "sendMessageInt:$x$y")
            // Example: x=3, y=5 gives sum 8, maskedX 3 xor 8 = 11 and maskedY 5 xor 8 = 13, so the
            // payload is the text "bd8"; the hex parts carry no padding or separator, so their
            // lengths vary with the values.
            val sum = x + y
            val maskedX = x xor sum
            val maskedY = y xor sum
            Log.d("ConnectedDevice", "sendMessage:" + maskedX.toString(16) + maskedY.toString(16) + sum.toString(16))
            // The value is set from a string, so the device receives the bytes of the hex
            // characters rather than binary numbers; after disConnectBle gatt is null, and the
            // value is still set but the write is skipped.
            device.gattCharacteristic!!.setValue(maskedX.toString(16) + maskedY.toString(16) + sum.toString(16))
            device.gatt?.writeCharacteristic(device.gattCharacteristic)
        }

        /**
         * 扫描后的回调
         */
        private var scanCallBack = object : ScanCallback() {
            override fun onScanFailed(errorCode: Int) {
                super.onScanFailed(errorCode)
                log("搜索失败：code=$errorCode")
            }

            override fun onScanResult(callbackType: Int, result: ScanResult) {
                super.onScanResult(callbackType, result)
                // Forwards each LE hit unchanged; batch results are not forwarded.
                mscanCallBack?.onScanResult(callbackType, result)
            }

            override fun onBatchScanResults(results: MutableList<ScanResult>?) {
                super.onBatchScanResults(results)
            }

        }

        //连接蓝牙
        /**
         * Connects to the GATT server hosted on the Bluetooth LE device.
         *
         * @param context 当前上下文
         * @param btMac  The destination device.
         * @return connect is or not success.
         */
        fun connect(context: Context, btMac: String): Boolean {
            if (bluetoothAdapter != null) {
                val device = bluetoothAdapter?.getRemoteDevice(btMac)
                if (device == null) {
                    log("This MAC bluetooth device can not find.")
                    return false
                }

                // Releases any earlier handle before it is replaced.
                connectGatt?.close()
                // autoConnect true lets Android connect whenever the device comes in range rather
                // than failing after one attempt; true means the request was issued, not that the
                // link is up.
                connectGatt = device.connectGatt(context, true, gattCallback)
                return true
            }
            log("BluetoothAdapter not initialized or unspecified address.")
            return false
        }

        /**
         * 断开并释放当前的GATT连接
         */
        fun cancelConnect() {
            // connectGatt still holds the closed handle afterwards, and mConnDevice is not
            // cleared.
            if (connectGatt != null) {
                connectGatt!!.disconnect()
                connectGatt!!.close()
            }
        }

        /**
         * GATT连接回调
         * 发现指定服务和特征后保存连接的设备并通知连接结果
         */
        var gattCallback: BluetoothGattCallback = object : BluetoothGattCallback() {
            override fun onCharacteristicRead(
                gatt: BluetoothGatt?,
                characteristic: BluetoothGattCharacteristic?,
                status: Int
            ) {
                super.onCharacteristicRead(gatt, characteristic, status)
            }

            override fun onCharacteristicWrite(
                gatt: BluetoothGatt?,
                characteristic: BluetoothGattCharacteristic?,
                status: Int
            ) {
                super.onCharacteristicWrite(gatt, characteristic, status)
                Log.d("ConnectedDevice", "sendMessageSuccess:${characteristic!!.value}")
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
                super.onServicesDiscovered(gatt, status)
                log("发现服务正常，可以正常通讯")
                //指定服务
                val gattService = gatt?.getService(UUID.fromString(BluetoothDevicePop.mServiceUUID))

                gattService?.let {
                    log("发现指定服务")
                    //指定特征
                    val gattCharacteristic =
                        gattService.getCharacteristic(
                            UUID.fromString(BluetoothDevicePop.mWriteCharacteristicUUID)
                        )

                    gattCharacteristic?.let {
                        log("指定特征发现成功")
                        // This is the only place mConnDevice is assigned, so a ConnectedDevice for
                        // wirteValue exists only after discovery succeeds.
                        mConnDevice = ConnectedDevice(gatt, gattService, gattCharacteristic)
                        val address = gatt.device.address
                        ShareUtils.saveBluetoothMac(address)

                        val event = BtConnectEvent()
                        event.isConnected = true
                        event.bluetoothDev = mConnDevice
                        EventBus.getDefault().post(event)

                    } ?: apply {
                        log("指定特征发现失败")
                    }
                } ?: apply {
                    log("没有发现指定服务，请确定服务UUID是否正常")
                }
            }

            override fun onDescriptorWrite(
                gatt: BluetoothGatt?,
                descriptor: BluetoothGattDescriptor?,
                status: Int
            ) {
                super.onDescriptorWrite(gatt, descriptor, status)
            }

            // A disconnect posts isConnected=false, whether clean or reported with a non-success
            // status; a failed connect attempt posts it too.
            override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
                super.onConnectionStateChange(gatt, status, newState)
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    log("gatt connect success")
                    if (newState == BluetoothProfile.STATE_CONNECTED) {//连接
                        log("Bluetooth 已连接")
                        // Discovery leads to onServicesDiscovered, which is what posts the
                        // isConnected=true event.
                        gatt?.discoverServices()
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        log("Bluetooth 断开连接")
                        // Closing unregisters this handle, so autoConnect will not bring it back.
                        gatt?.close()
                        val event = BtConnectEvent()
                        event.isConnected = false
                        EventBus.getDefault().post(event)
                    }
                } else {
                    log("gatt connect failure error code $status")
                    gatt?.disconnect()

                    gatt?.close()
                    // A default BtConnectEvent carries isConnected false and no device.
                    EventBus.getDefault().post(BtConnectEvent())
                }
            }
        }

        /**
         * 断开连接，不在重连接
         */
        fun disConnectBle(connectedDevice: ConnectedDevice) {
            connectedDevice.gatt!!.disconnect() //断开连接
            connectedDevice.gatt!!.close() // 完成释放
            // Clearing gatt makes later wirteValue calls on this device skip the write; the shared
            // connectGatt and mConnDevice are left unchanged.
            connectedDevice.gatt = null
        }
    }


}
