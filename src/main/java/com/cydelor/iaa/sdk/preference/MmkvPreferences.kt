/*
 * Adapts an MMKV instance to PreferenceStore by passing each call straight through, so values are
 * stored as they are written and no separate save step is needed.
 */
package com.cydelor.iaa.sdk.preference

import com.tencent.mmkv.MMKV

class MmkvPreferences(private val mmkv: MMKV) : PreferenceStore {
    override fun putString(key: String, value: String?) {
        mmkv.putString(key, value)
    }

    override fun getString(key: String, defValue: String?): String? {
        return mmkv.getString(key, defValue)
    }

    override fun putDouble(key: String, value: Double?): Boolean {
        // Null is written as 0.0, and the Boolean from MMKV's encode is returned, unlike the other
        // puts.
        return mmkv.encode(key, value ?: 0.0)
    }

    override fun getDouble(key: String): Double {
        // No default is passed, so a missing key gives MMKV's own default.
        return mmkv.decodeDouble(key)
    }

    override fun putBoolean(key: String, value: Boolean) {
        mmkv.putBoolean(key, value)
    }

    override fun getBoolean(key: String, defValue: Boolean): Boolean {
        return mmkv.getBoolean(key, defValue)
    }

    override fun putInt(key: String, value: Int?) {
        // Null Int and Long values are written as 0.
        mmkv.putInt(key, value ?: 0)
    }

    override fun getInt(key: String, defValue: Int): Int {
        return mmkv.getInt(key, defValue)
    }

    override fun putLong(key: String, value: Long?) {
        mmkv.putLong(key, value ?: 0)
    }

    override fun getLong(key: String, defValue: Long): Long {
        return mmkv.getLong(key, defValue)
    }

    override fun contains(key: String): Boolean {
        return mmkv.containsKey(key)
    }
}
