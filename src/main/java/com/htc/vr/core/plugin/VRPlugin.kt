/*
 * Defines a plugin with a single apply entry point.
 */
package com.htc.vr.core.plugin

interface VRPlugin {
    fun apply()
}
