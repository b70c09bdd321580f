/*
 * Loads dex files shipped as assets. On the first request for a path, the asset is copied to the
 * same relative path under the app files directory and wrapped in a DexClassLoader whose parent is
 * the app class loader. That loader is cached by path in insertion order, so later calls reuse it.
 * A failure returns null and is not cached, so a later call for the same path tries again.
 */
package com.htc.vr.sdk

import android.content.Context
import android.util.Log
import com.htc.vr.core.VRAssetManager
import dalvik.system.DexClassLoader
import java.io.File
import java.io.FileOutputStream
import java.util.LinkedHashMap

class DexManager(
    private val mContext: Context,
    private val mAssetManager: VRAssetManager
) {
    
    private val mMap: MutableMap<String, DexClassLoader> = LinkedHashMap()
    
    fun load(path: String) : DexClassLoader? {
        return mMap[path] ?: createClassLoader(path)?.also {
            mMap[path] = it
        }
    }
    
    private fun createClassLoader(path: String) : DexClassLoader? {
        mAssetManager.open(path)?.use { istream ->
            val dex = File(mContext.filesDir, path)
            // Optimised dex output goes to cacheDir/dexopt, and the directory is created if it is
            // absent.
            val odex = File(mContext.cacheDir, "dexopt").also { it.mkdirs() }
            val ostream = try {
                dex.parentFile.mkdirs() // create parents dir
                FileOutputStream(dex) // create dex file
            } catch (ex: Exception) {
                Log.e(TAG, "failed to create output file: $path", ex)
                return null
            }
            ostream.use { ostream ->
                istream.copyTo(ostream) // copy asset to dex file
            }
            return DexClassLoader(dex.absolutePath, odex.absolutePath, null, mContext.classLoader)
        }
        // Reached when the asset manager returns null for the path.
        return null
    }
    
    companion object {
        private const val TAG = "VRCORE"
    }
}
