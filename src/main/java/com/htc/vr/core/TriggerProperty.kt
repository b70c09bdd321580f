/*
 * One-shot latch: callbacks connected while false queue up and run once on set(true), then clear;
 * callbacks connected while true run immediately.
 */
package com.htc.vr.core

class TriggerProperty {
    private var value: Boolean = false
    private val triggers = ArrayList<() -> Unit>()

    fun set(v: Boolean) {
        value = v

        if (value) {
            triggers.forEach { it() }
            triggers.clear()
        }
    }

    fun connect(trigger: () -> Unit) {
        if (value) {
            trigger()
        } else {
            triggers.add(trigger)
        }
    }
}
