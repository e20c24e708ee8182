/*
 * Carries a connection state change to EventBus subscribers.
 */
package com.elvomex.yt.bluetooth

/**
 * 蓝牙连接状态变化时发送的事件对象
 */
class BtConnectEvent {
    var isConnected = false
    var bluetoothDev: ConnectedDevice? = null
}
