package com.cydelor.storagesdk

/** The store that attribution results are cached in: the default store. */
object StorageManager {
    @JvmStatic
    fun getStorage(): KeyValueStore = StorageFactory.getDefaultStorage()
}
