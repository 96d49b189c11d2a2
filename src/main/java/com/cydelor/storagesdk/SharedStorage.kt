/*
 * Reads and writes go through the MMKV instance opened by the store's name on each call. Every
 * SharedStorage with the same name therefore shares the same data, and MMKV must have been
 * initialized by StorageSdk.init before the first call. Doubles and byte arrays go through MMKV's
 * encode and decode. A Parcelable is stored as its marshalled Parcel bytes and rebuilt through its
 * class's CREATOR. Migration copies a SharedPreferences file into this store key by key, and then
 * either clears the old file or leaves it in place.
 */
package com.cydelor.storagesdk

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.tencent.mmkv.MMKV

/**
 * A named key-value store of the app, kept by MMKV in the app's files. Getters without a default
 * answer "", 0, false or an empty set for a missing key.
 */
class SharedStorage internal constructor(private val storeName: String) : KeyValueStore {

    /**
     * Fetched again on each access rather than held in a field; MMKV answers the instance kept for
     * this id.
     */
    private val kv: MMKV
        get() = MMKV.mmkvWithID(storeName)

    override fun putString(key: String, value: String?) {
        kv.putString(key, value)
    }

    override fun putInt(key: String, value: Int) {
        kv.putInt(key, value)
    }

    override fun putLong(key: String, value: Long) {
        kv.putLong(key, value)
    }

    override fun putDouble(key: String, value: Double) {
        kv.encode(key, value)
    }

    override fun putFloat(key: String, value: Float) {
        kv.putFloat(key, value)
    }

    override fun putBoolean(key: String, value: Boolean) {
        kv.putBoolean(key, value)
    }

    override fun putStringSet(key: String, value: Set<String>) {
        kv.putStringSet(key, value)
    }

    override fun putByte(key: String, bytes: ByteArray) {
        kv.encode(key, bytes)
    }

    override fun <T : Parcelable> putParcelable(key: String, value: T) {
        val parcel = Parcel.obtain()
        try {
            // Only what writeToParcel writes is stored. The bytes follow the class's field layout,
            // so if that class changes, older values may no longer read back and getParcelable
            // then answers null.
            value.writeToParcel(parcel, 0)
            kv.encode(key, parcel.marshall())
        } finally {
            // Returns the Parcel to its pool even when writing or encoding throws.
            parcel.recycle()
        }
    }

    override fun getString(key: String): String = getString(key, "")

    override fun getString(key: String, defValue: String): String = kv.getString(key, defValue) ?: defValue

    override fun getInt(key: String): Int = getInt(key, 0)

    override fun getInt(key: String, defValue: Int): Int = kv.getInt(key, defValue)

    override fun getLong(key: String): Long = getLong(key, 0L)

    override fun getLong(key: String, defValue: Long): Long = kv.getLong(key, defValue)

    override fun getDouble(key: String): Double = getDouble(key, 0.0)

    override fun getDouble(key: String, defValue: Double): Double = kv.decodeDouble(key, defValue)

    override fun getFloat(key: String): Float = getFloat(key, 0f)

    override fun getFloat(key: String, defValue: Float): Float = kv.getFloat(key, defValue)

    override fun getBoolean(key: String): Boolean = getBoolean(key, false)

    override fun getBoolean(key: String, defValue: Boolean): Boolean = kv.getBoolean(key, defValue)

    override fun getStringSet(key: String): Set<String> = kv.getStringSet(key, null) ?: emptySet()

    /**
     * A missing key answers defValues. The result stays nullable, as MMKV's is.
     */
    override fun getStringSet(key: String, defValues: Set<String>): Set<String>? = kv.getStringSet(key, defValues)

    /**
     * Unlike the other getters without a default, this one answers null for a missing key.
     */
    override fun getBytes(key: String): ByteArray? = kv.decodeBytes(key)

    override fun getBytes(key: String, defValue: ByteArray): ByteArray = kv.decodeBytes(key) ?: defValue

    override fun <T : Parcelable> getParcelable(key: String, clazz: Class<T>): T? {
        val bytes = kv.decodeBytes(key) ?: return null
        val parcel = Parcel.obtain()
        return try {
            parcel.unmarshall(bytes, 0, bytes.size)
            // unmarshall leaves the read position at the end of the data. Without this rewind, the
            // creator would read from the end.
            parcel.setDataPosition(0)
            @Suppress("UNCHECKED_CAST")
            val creator = clazz.getField("CREATOR").get(null) as Parcelable.Creator<T>
            creator.createFromParcel(parcel)
        } catch (e: Exception) {
            null
        } finally {
            parcel.recycle()
        }
    }

    override fun <T : Parcelable> getParcelable(key: String, clazz: Class<T>, defaultValue: T): T =
        getParcelable(key, clazz) ?: defaultValue

    override fun remove(key: String) {
        kv.removeValueForKey(key)
    }

    override fun clear() {
        kv.clearAll()
    }

    override fun contains(key: String): Boolean = kv.containsKey(key)

    override fun getAllKeys(): Array<String>? = kv.allKeys()

    override fun migrate(name: String) {
        val prefs = StorageSdk.requireContext().getSharedPreferences(name, Context.MODE_PRIVATE)
        // Null values are dropped before copying. The copy runs before the clear, so a failure in
        // between leaves the values in both places rather than in neither.
        migrate(name, prefs.all.filterValues { it != null }.mapValues { it.value!! })
        // commit is synchronous, so the preferences file is already empty when migrate returns.
        prefs.edit().clear().commit()
    }

    override fun migrate(name: String, values: Map<String, Any>) {
        for ((key, value) in values) {
            // Values of any other type are skipped without notice, and set elements that are not
            // strings are dropped.
            when (value) {
                is String -> putString(key, value)
                is Int -> putInt(key, value)
                is Long -> putLong(key, value)
                is Float -> putFloat(key, value)
                is Double -> putDouble(key, value)
                is Boolean -> putBoolean(key, value)
                is ByteArray -> putByte(key, value)
                is Set<*> -> putStringSet(key, value.filterIsInstance<String>().toSet())
            }
        }
    }

    /**
     * The same copy as migrate(name), but the SharedPreferences file is left as it was. Running it
     * again copies the old values again, over any newer ones written to this store since.
     */
    override fun migrateWithoutClear(name: String) {
        val prefs = StorageSdk.requireContext().getSharedPreferences(name, Context.MODE_PRIVATE)
        migrate(name, prefs.all.filterValues { it != null }.mapValues { it.value!! })
    }
}
