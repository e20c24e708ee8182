/*
 * Binds each BluetoothDevice to a row showing its name, or "N/A" when the name is null, and its
 * address. A click on the row's connect button goes through BaseQuickAdapter's child-click
 * dispatch, which passes the row position to the registered listener.
 */
package com.elvomex.yt.bluetooth

import android.bluetooth.BluetoothDevice
import android.widget.Button
import com.ralrinor.cameraapi.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

class BluetoothDevicesAdapter(data: ArrayList<BluetoothDevice>) : BaseQuickAdapter<BluetoothDevice, BaseViewHolder>(R.layout.adapter_device_item, data) {

    override fun convert(holder: BaseViewHolder, device: BluetoothDevice) {
        if (device.name == null) {
            holder.setText(R.id.tv_adapter_device_name, "N/A")
        } else {
            holder.setText(R.id.tv_adapter_device_name, device.name)
        }
        holder.setText(R.id.tv_adapter_device_mac, device.address)
        holder.getView<Button>(R.id.btn_go_connect).setOnClickListener({
            setOnItemChildClick(it,holder.adapterPosition)
        })

    }
}
