/*
 * Describes one input device: an id, a type, three 32-bit masks for button, touch and analog
 * capability per input id, and an axis type per input id. count caches how many of the 32 ids have
 * any capability. It is only correct after calCount runs on the current masks, which both
 * secondary constructors do. Round-trips through a Bundle with BundleHelper.toBundle and the
 * companion from.
 */
package com.htc.vr.core

import android.os.Bundle

class DeviceInformation() {
    var id: Int = -1
    /**
     * The copy constructor copies entries one by one, so the copy does not share this map.
     */
    var axisType: HashMap<Int, Int> = HashMap()
    /**
     * This initializer runs before the constructors assign the masks, which is why they call
     * calCount again.
     */
    var count = calCount()
    var type = 0
    var button = 0
    var touch = 0
    var analog = 0

    constructor(_id: Int, _type: Int, _button: Int, _touch: Int, _analog: Int) : this() {
        id = _id
        type = _type
        button = _button
        touch = _touch
        analog = _analog
        count = calCount()
    }

    constructor(device: DeviceInformation) : this() {
        type = device.type
        id = device.id

        button = device.button
        touch = device.touch
        analog = device.analog
        count = calCount()
        device.axisType.forEach { (key, value) -> axisType[key] = value }
    }


    fun setAxisType(inputId: Int, type: Int) {
        axisType[inputId] = type
    }

    // bit 0: button, bit 1: touch, bit 2: analog
    fun getCapability(inputId: Int): Int {
        // For example, if the button and analog lookups give 1 and touch gives 0, the result is 1
        // or (1 shl 2) = 5.
        var result: Int = Utils.getValueInt(button, inputId)
        result = result or (Utils.getValueInt(touch, inputId) shl 1)
        result = result or (Utils.getValueInt(analog, inputId) shl 2)

        return result
    }

    fun calCount(): Int {
        var cnt = 0

        val srcCap = IntArray(32)
        // Ids 0..31 cover every bit position of the 32-bit masks.
        for (i in 0..31) {
            srcCap[i] = getCapability(i)
            if (srcCap[i] != 0) cnt++
        }

        return cnt
    }

    override fun toString(): String {
        var str = "(type, button, touch, analog, count) = (" +
                "$type, $button, $touch, $analog, $count)" +
                "\n"

        val sb = StringBuilder()
        axisType.forEach { (key, value) ->
            sb.append("  InputId_$key = $value\n")
        }
        // The header is inserted before the axis lines so it prints first.
        sb.insert(0, str)

        val title = StringBuilder()
        var i = 0
        // Builds a column ruler of index digits mod 10 with a space before each group of four,
        // e.g. " 0123 4567 8901 2345…".
        while (i < 32) {
            if (i % 4 == 0) title.append(" ")
            title.append("${i % 10}")
            ++i
        }

        sb.append("\n")
        sb.append("Index \t$title")
        sb.append("\n")
        sb.append("Button\t${Utils.getBitmaskString(button)}")
        sb.append("\n")
        sb.append("Touch \t${Utils.getBitmaskString(touch)}")
        sb.append("\n")
        sb.append("Analog\t${Utils.getBitmaskString(analog)}")
        sb.append("\n")

        return sb.toString()
    }

    fun toBundle(): Bundle = BundleHelper.toBundle(this)

    companion object {
        // A null bundle yields a default instance. Values are assigned without a mapper, count is
        // taken as stored rather than recomputed, and an unknown key throws NoSuchFieldException.
        fun from(bundle: Bundle?): DeviceInformation {
            if (bundle == null) return DeviceInformation()

            val clazz = DeviceInformation::class.java
            val receiver = clazz.newInstance()
            bundle.keySet()
                    .forEach { key ->
                        val value = bundle.get(key)
                        val field = clazz.getDeclaredField(key)
                        field.isAccessible = true
                        field[receiver] = value
                    }
            return receiver
        }
    }


}
