package com.cydelor.storagesdk

/**
 * Hands out the default store and the stores named by their callers; one name is one store.
 */
object StorageFactory {
    private const val DEFAULT_STORAGE = "default_storage"

    @JvmStatic
    fun getDefaultStorage(): SharedStorage = getNamedStorage(DEFAULT_STORAGE)

    @JvmStatic
    fun getNamedStorage(name: String): SharedStorage {
        StorageSdk.requireContext()
        return SharedStorage(name)
    }
}
