package com.android.library.common.billinglib

import android.content.Context

/** The storage used when the app gives none: the app's shared preferences "iap_storage". */
class DefaultStorage(context: Context) : IapStorage {
    private val prefs = context.getSharedPreferences("iap_storage", Context.MODE_PRIVATE)

    override fun getString(key: String): String? = prefs.getString(key, null)

    override fun putString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }
}
