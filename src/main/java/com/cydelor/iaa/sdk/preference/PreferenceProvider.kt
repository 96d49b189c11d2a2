/*
 * Lazily builds one shared PreferenceStore, preferring an MMKV-backed store and falling back to
 * the database-backed one. The fallback starts an asynchronous restore and exposes a save task
 * that callers run to persist changes; with MMKV that task stays null.
 */
package com.cydelor.iaa.sdk.preference

import com.tencent.mmkv.MMKV
import com.cydelor.iaa.sdk.common.IaaInitializer

object PreferenceProvider {
    private val mmkvDisabled = false

    private var preference: PreferenceStore? = null
    private var saveTask: Runnable? = null

    private fun createPreference(): PreferenceStore {
        val root = MMKV.getRootDir()
        // The database-backed store is used when the root is null or empty, or when MMKV.mmkvWithID gives
        // null or throws.
        if (!root.isNullOrEmpty() && !mmkvDisabled) {
            try {
                MMKV.mmkvWithID("iaa_config_pref")?.run {
                    return MmkvPreferences(this)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        val wrapper = DatabaseWrapper()
        // The restore is queued on the same executor that later saves use.
        wrapper.restoreAsync(IaaInitializer.executor)
        saveTask = Runnable {
            wrapper.saveAsync(IaaInitializer.executor)
        }
        return wrapper
    }

    fun getSaveTask(): Runnable? = saveTask

    fun getPreference(): PreferenceStore {
        // Created on the first call and reused for every call after that.
        return preference ?: createPreference().also {
            preference = it
        }
    }
}
