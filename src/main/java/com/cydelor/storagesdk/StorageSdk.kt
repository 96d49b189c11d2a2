package com.cydelor.storagesdk

import android.content.Context
import com.tencent.mmkv.MMKV

/**
 * The app's storage: named key-value stores on the app's files. init runs once per process,
 * before any store is used.
 */
object StorageSdk {
    private var appContext: Context? = null

    @JvmStatic
    fun init(context: Context) {
        val app = context.applicationContext ?: context
        appContext = app
        MMKV.initialize(app)
    }

    /** The default store. */
    @JvmStatic
    fun getInstance(): KeyValueStore = StorageFactory.getDefaultStorage()

    internal fun requireContext(): Context =
        appContext ?: throw IllegalStateException("StorageSdk.init(context) must run first")
}
