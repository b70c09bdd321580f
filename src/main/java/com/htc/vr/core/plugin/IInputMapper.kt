/*
 * Declares an input mapper plugin. It is initialised with a context, a change listener and a
 * binder, and is then told about device type changes and device additions or removals. It reports
 * remapping tables, keyed by type, through Listener.onChange.
 */
package com.htc.vr.core.plugin

import android.content.Context
import android.os.IBinder
import com.htc.vr.core.DeviceInformation
import com.htc.vr.core.InputAttribute
import java.util.HashMap

interface IInputMapper {
    
    fun init(context: Context, listener: Listener, bindr: IBinder)
    fun onDeviceTypeChanged(devices: Array<DeviceInformation>)
    fun add(device: DeviceInformation)
    fun remove(device: DeviceInformation)
    
    interface Listener {
        fun onChange(type: Int, table: HashMap<InputAttribute, InputAttribute>)
    }

    fun setInputRequest(type: Int, table: Array<InputAttribute>): Boolean
}
