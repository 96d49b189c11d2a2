package com.android.library.common.billinglib

/** Where the billing library keeps its values (the orders still to verify). */
interface IapStorage {
    fun getString(key: String): String?

    fun putString(key: String, value: String)
}
