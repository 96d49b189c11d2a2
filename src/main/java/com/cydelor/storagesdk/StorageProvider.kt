package com.cydelor.storagesdk

import android.content.Context

/** Storage entry of the component modules: the same stores as StorageSdk. */
object StorageProvider {
    @JvmStatic
    fun init(context: Context) {
        StorageSdk.init(context)
    }

    @JvmStatic
    fun getStorage(name: String): KeyValueStore = StorageFactory.getNamedStorage(name)
}
