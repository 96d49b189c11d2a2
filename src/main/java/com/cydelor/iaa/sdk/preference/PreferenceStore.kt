package com.cydelor.iaa.sdk.preference

/**
 * The key-value store of the IAA SDK (counters, time windows, fired events, cached configs):
 * MMKV when it is available, the database-backed DatabaseWrapper otherwise.
 */
interface PreferenceStore {
    fun putString(key: String, value: String?)
    fun getString(key: String, defValue: String?): String?
    fun putDouble(key: String, value: Double?): Boolean
    fun getDouble(key: String): Double
    fun putBoolean(key: String, value: Boolean)
    fun getBoolean(key: String, defValue: Boolean): Boolean
    fun putInt(key: String, value: Int?)
    fun getInt(key: String, defValue: Int): Int
    fun putLong(key: String, value: Long?)
    fun getLong(key: String, defValue: Long): Long
    fun contains(key: String): Boolean

    fun setInt(key: String, value: Int) = putInt(key, value)
    fun put(key: String, value: Any?) {
        when (value) {
            is Int -> putInt(key, value)
            is Long -> putLong(key, value)
            is Double -> putDouble(key, value)
            is Boolean -> putBoolean(key, value)
            else -> putString(key, value?.toString())
        }
    }
}
