/*
 * Stores and reads typed values in private SharedPreferences files through two helpers. write
 * chooses the typed put by the value's runtime type, and read chooses the typed get by the
 * default's runtime type, so a key must be read with a default of the type it was stored as. The
 * public methods only fix the file and forward. getList reads a JSON string from the default file
 * and parses it with Gson.
 */
package com.cydelor.common.utils

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Small values of the current screens in SharedPreferences ("config_pref" unless a file is
 * named). A value is read back as the type of the default that is given.
 */
object PreferenceUtils {
    private const val DEFAULT_FILE = "config_pref"

    private fun prefs(context: Context, file: String): SharedPreferences =
        context.applicationContext.getSharedPreferences(file, Context.MODE_PRIVATE)

    private fun write(context: Context, file: String, key: String, value: Any?) {
        val edit = prefs(context, file).edit()
        when (value) {
            // A null value removes the key, so a later read returns the caller's default.
            null -> edit.remove(key)
            is String -> edit.putString(key, value)
            is Int -> edit.putInt(key, value)
            is Long -> edit.putLong(key, value)
            is Float -> edit.putFloat(key, value)
            is Boolean -> edit.putBoolean(key, value)
            else -> edit.putString(key, value.toString())
        }
        edit.apply()
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> read(context: Context, file: String, key: String, default: T): T {
        val p = prefs(context, file)
        // A missing key returns the default exactly as given, null included.
        if (!p.contains(key)) return default
        return when (default) {
            is Int -> p.getInt(key, default)
            is Long -> p.getLong(key, default)
            is Float -> p.getFloat(key, default)
            is Boolean -> p.getBoolean(key, default)
            is Double -> p.getString(key, null)?.toDoubleOrNull() ?: default
            else -> p.getString(key, default as String?)
        } as T
    }

    @JvmStatic fun put(context: Context, key: String, value: Any?) = write(context, DEFAULT_FILE, key, value)
    @JvmStatic fun putValue(context: Context, key: String, value: Any?) = write(context, DEFAULT_FILE, key, value)
    @JvmStatic fun putValue(context: Context, file: String, key: String, value: Any?) = write(context, file, key, value)
    @JvmStatic fun putString(context: Context, file: String, key: String, value: String?) = write(context, file, key, value)
    @JvmStatic fun putLong(context: Context, key: String, value: Long) = write(context, DEFAULT_FILE, key, value)
    @JvmStatic fun setParam(context: Context, key: String, value: Any?) = write(context, DEFAULT_FILE, key, value)

    @JvmStatic fun get(context: Context, key: String, default: Any?): Any? = read(context, DEFAULT_FILE, key, default)
    @JvmStatic fun getValue(context: Context, key: String, default: Any?): Any? = read(context, DEFAULT_FILE, key, default)
    @JvmStatic fun getValue(context: Context, file: String, key: String, default: Any?): Any? = read(context, file, key, default)
    @JvmStatic fun getLong(context: Context, key: String, default: Long): Long = read(context, DEFAULT_FILE, key, default)
    @JvmStatic fun <T> getParam(context: Context, key: String, default: T): T = read(context, DEFAULT_FILE, key, default)

    /** The JSON list stored under [key], handed to [onLoaded] (empty when none or unreadable). */
    @JvmStatic
    fun <T> getList(context: Context, clazz: Class<T>, key: String, onLoaded: (MutableList<T>) -> Unit) {
        val json = read<String?>(context, DEFAULT_FILE, key, null)
        // Gson builds a List of clazz from a parameterized type; a missing or empty string, a
        // parse error or a null result each give an empty list.
        val list: MutableList<T> = try {
            if (json.isNullOrEmpty()) mutableListOf()
            else Gson().fromJson(json, TypeToken.getParameterized(MutableList::class.java, clazz).type)
        } catch (e: Exception) {
            mutableListOf()
        } ?: mutableListOf()
        // The callback runs on the calling thread before getList returns.
        onLoaded(list)
    }
}
