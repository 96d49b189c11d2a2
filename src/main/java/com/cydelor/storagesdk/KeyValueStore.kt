/*
 * Contract for typed key-value storage: put and get pairs for strings, numbers, booleans, string
 * sets, bytes and Parcelables, plus remove, clear, contains, key listing and migration of data
 * from a named source.
 */
package com.cydelor.storagesdk

import android.os.Parcelable

interface KeyValueStore {

    fun putString(key: String, value: String?)

    fun putInt(key: String, value: Int)

    fun putLong(key: String, value: Long)

    fun putDouble(key: String, value: Double)

    fun putFloat(key: String, value: Float)

    fun putBoolean(key: String, value: Boolean)

    fun putStringSet(key: String, value: Set<String>)

    /**
     * Its matching getters are named getBytes, not getByte.
     */
    fun putByte(key: String, bytes: ByteArray)

    fun <T : Parcelable> putParcelable(key: String, value: T)

    /**
     * The return type is a non-null String, so for a missing key an implementation must either
     * supply some value or throw.
     */
    fun getString(key: String): String

    fun getString(key: String, defValue: String): String

    fun getInt(key: String): Int

    fun getInt(key: String, defValue: Int): Int

    fun getLong(key: String): Long

    fun getLong(key: String, defValue: Long): Long

    fun getDouble(key: String): Double

    fun getDouble(key: String, defValue: Double): Double

    fun getFloat(key: String): Float

    fun getFloat(key: String, defValue: Float): Float

    fun getBoolean(key: String): Boolean

    fun getBoolean(key: String, defValue: Boolean): Boolean

    fun getStringSet(key: String): Set<String>

    /**
     * Unlike the one-argument overload, this one may return null even though a default is given.
     */
    fun getStringSet(key: String, defValues: Set<String>): Set<String>?

    fun getBytes(key: String): ByteArray?

    fun getBytes(key: String, defValue: ByteArray): ByteArray

    /**
     * The Class argument is needed because T is erased at runtime.
     */
    fun <T : Parcelable> getParcelable(key: String, clazz: Class<T>): T?

    fun <T : Parcelable> getParcelable(key: String, clazz: Class<T>, defaultValue: T): T

    fun remove(key: String)

    fun clear()

    fun contains(key: String): Boolean

    /**
     * The array is nullable, so callers must handle null as well as an empty array.
     */
    fun getAllKeys(): Array<String>?

    /**
     * 将name对应的数据迁移到当前存储
     */
    fun migrate(name: String)

    /**
     * 将map中内容迁移到当前存储
     */
    fun migrate(name: String, values: Map<String, Any>)


    /**
     * 迁移name对应的数据到当前存储, 但不清空原数据
     */
    fun migrateWithoutClear(name: String)
}
