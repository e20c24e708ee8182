/*
 * Bundles the GATT link, service and write characteristic found during service discovery;
 * disConnectBle sets gatt to null.
 */
package com.elvomex.yt.bluetooth

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService

class ConnectedDevice(
    var gatt: BluetoothGatt?, var gattService: BluetoothGattService?,
    /**
     * 特征
     */
    var gattCharacteristic: BluetoothGattCharacteristic?,
)
