/*
 * Wraps the remote asset interface for listing and opening files. When the remote is dead, it logs
 * a warning and returns an empty array or null, so callers need not catch RemoteException.
 */
package com.htc.vr.core

import android.os.RemoteException
import android.util.Log
import java.io.InputStream

class VRAssetManager(private val mBinder: IVRAssetManager) {
    fun list(path: String): Array<String> {
        try {
            return mBinder.list(path)
        } catch (ex: RemoteException) {
            Log.w("VRCORE", "remote is dead", ex)
            return arrayOf()
        }
    }

    fun open(fileName: String): InputStream? {
        try {
            val afd = mBinder.open(fileName)
            // A null descriptor from the remote is returned as null, the same as a dead remote.
            if (afd == null)
                return null
            return afd.createInputStream()
        } catch (ex: RemoteException) {
            Log.w("VRCORE", "remote is dead", ex)
            return null
        }
    }
}
