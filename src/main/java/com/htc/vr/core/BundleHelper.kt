/*
 * Converts objects to Android Bundles and back by reflection over their declared fields. toBundle
 * reads every non-static field, passes each value through the mapper, and stores non-null results
 * with putBundle, which picks a Bundle method by runtime type. from goes the other way: it builds
 * an instance through its no-arg constructor and writes each bundle key into the field of the same
 * name. The mapper on both paths lets callers convert values.
 */
package com.htc.vr.core

import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import java.io.Serializable
import java.lang.reflect.Modifier

object BundleHelper {
    /**
     * The first matching branch wins, so a value that is both Serializable and Parcelable is
     * stored with putSerializable. A value that matches no branch throws a RuntimeException naming
     * the key and its class.
     */
    private fun putBundle(bundle: Bundle, name: String, value: Any) = when(value) {
        is Int -> bundle.putInt(name, value)
        is Long -> bundle.putLong(name, value)
        is Float -> bundle.putFloat(name, value)
        is Double -> bundle.putDouble(name, value)
        is Boolean -> bundle.putBoolean(name, value)
        is IntArray -> bundle.putIntArray(name, value)
        is LongArray -> bundle.putLongArray(name, value)
        is FloatArray -> bundle.putFloatArray(name, value)
        is DoubleArray -> bundle.putDoubleArray(name, value)
        is Serializable -> bundle.putSerializable(name, value)
        is Parcelable -> bundle.putParcelable(name, value)
        is IBinder -> bundle.putBinder(name, value)
        is Array<*> -> bundle.putParcelableArray(name, toTypedArray<Parcelable>(value))
        is List<*> -> bundle.putParcelableArray(name, toTypedArray<Parcelable>(value))
        else -> throw RuntimeException("unsupported type: name=$name, value=$value, type=${value::class}")
    }

    fun <T : Any> toBundle(any: T, mapper: (name: String, value: Any?) -> Any? = { _, value -> value }): Bundle {
        val clazz = any.javaClass
        val bundle = Bundle()
        // Static fields are skipped, so only per-instance state is stored.
        clazz.declaredFields.filter { javaField -> !Modifier.isStatic(javaField.modifiers) }
                .forEach {
                    // Access must be enabled before private backing fields can be read.
                    it.isAccessible = true
                    val name = it.name
                    val mappedValue = mapper(name, it[any])
                    // A null mapped value is dropped, so that key is absent and from() leaves the
                    // field at its constructor default.
                    if (mappedValue != null) putBundle(bundle, name, mappedValue)
                }
        return bundle
    }

    // Creates a T through its no-arg constructor and sets each field named by a bundle key.
    inline fun <reified T> fromBundle(bundle: Bundle, noinline mapper: (name: String, value: Any?) -> Any? = { _, value -> value }): T =
            from(bundle, T::class.java, mapper)

    fun <T> from(bundle: Bundle, clazz: Class<T>, mapper: (name: String, value: Any?) -> Any? = { _, value -> value }): T {
        // Requires an accessible no-arg constructor.
        val receiver = clazz.newInstance()
        bundle.keySet()
                .forEach { key ->
                    val value = bundle.get(key)
                    // Looks only at fields declared on clazz itself, not on superclasses, and
                    // throws NoSuchFieldException for a key with no such field.
                    val field = clazz.getDeclaredField(key)
                    field.isAccessible = true
                    // The mapped value is assigned as-is, so a type that does not fit the field
                    // makes the reflective set throw.
                    field[receiver] = mapper(key, value)
                }
        return receiver
    }

    /**
     * Each element is cast to Any, so a null element throws.
     */
    fun toBundles(list: List<*>): List<Bundle> = list.map { toBundle(it as Any) }
    inline private fun <reified T> fromBundles(value: Any): List<T> = when(value) {
        is List<*> -> value.map { fromBundle<T>(it as Bundle) }
        is Array<*> -> value.map { fromBundle<T>(it as Bundle) }
        else -> throw RuntimeException("unsupported type: $value")
    }
}

/**
 * T is reified, so the cast is checked and a non-T element throws ClassCastException.
 */
inline private fun <reified T> toTypedArray(array: Array<*>): Array<T> {
    return array.map { it as T }.toTypedArray()
}

inline private fun <reified T> toTypedArray(list: List<*>): Array<T> {
    return list.map { it as T }.toTypedArray()
}
