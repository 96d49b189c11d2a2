/*
 * Persists ad bookkeeping (per-slot and global last-show times, scene, config and A/B strings,
 * install and request times, an impression value) in a named key-value store. Each read and write
 * resolves the store again: once MMKV has a root directory, the MMKV instance with this ID is
 * used, otherwise the app's private SharedPreferences file of the same name. measureInitMmkv sets
 * up MMKV, so values written before it runs sit in SharedPreferences and are not read from MMKV
 * afterwards. Every write goes through applyEdit, which calls Editor.apply() only on the
 * SharedPreferences path.
 */
package com.cydelor.plutussdk.manager

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import com.getkeepsafe.relinker.MissingLibraryException
import com.tencent.mmkv.MMKV
import com.cydelor.common.utils.Logger2
import com.cydelor.plutussdk.common.AdType
import libloader.NativeLibraryLoader

class AdSpManager(
    private val ctx: Context,
    private val fileName: String = "plutus_data"
) {

    // =====Property=====
    private val preferences: SharedPreferences
        get() = if (MMKV.getRootDir() != null) {
            MMKV.mmkvWithID(fileName)
        } else {
            ctx.getSharedPreferences(fileName, Context.MODE_PRIVATE)
        }

    // =====Public=====
    fun measureInitMmkv() {
        val time = System.currentTimeMillis()
        initMmkv()
        Logger2.debug(TAG, "====>initMMKV cost: ${System.currentTimeMillis() - time}ms")
    }

    // =====Getter & Setter=====
    fun setLastShowTime(adType: AdType, adSlotId: Int, value: Long) {
        // Ad types with no per-slot key give an empty string, and the write is dropped.
        val key = getLastShowKey(adType)
        if (key.isNotEmpty()) {
            // The slot id is appended to the prefix, e.g. IS with slot 3 writes
            // "interstitial_last_show_time3".
            writeLong(key + adSlotId, value)
        }
    }

    fun getLastShowTime(adType: AdType, adSlotId: Int, defValue: Long): Long {
        val key = getLastShowKey(adType)
        return if (key.isNotEmpty()) {
            // Returns defValue when nothing is stored, and also for unmapped types.
            readLong(key + adSlotId, defValue)
        } else {
            defValue
        }
    }

    fun setGlobalLastShowTime(adType: AdType, value: Long) {
        // The global map has no RWIS entry, so global times for RWIS are neither stored nor read.
        val key = getGlobalLastShowKey(adType)
        if (key.isNotEmpty()) {
            writeLong(key, value)
        }
    }

    fun getGlobalLastShowTime(adType: AdType, defValue: Long): Long {
        val key = getGlobalLastShowKey(adType)
        return if (key.isNotEmpty()) {
            readLong(key, defValue)
        } else {
            defValue
        }
    }

    fun setAdSceneKey(value: String) {
        writeString(AD_SCENE_KEY, value)
    }

    fun getAdSceneKey() = readString(AD_SCENE_KEY, "")

    fun setAdConfigKey(value: String) {
        writeString(AD_CONFIG_KEY, value)
    }

    fun getAdConfigKey() = readString(AD_CONFIG_KEY, "")

    fun setAbTestInfo(value: String) {
        writeString(AB_TEST_INFO_KEY, value)
    }

    fun getAbTestInfo() = readString(AB_TEST_INFO_KEY, "")

    fun setFirstInstallTime(value: Long) {
        writeLong(FIRST_INSTALL_TIME_KEY, value)
    }

    /**
     * A result of 0 means no install time is stored yet; UserProfile treats values <= 0 as unset.
     */
    fun getFirstInstallTime() = readLong(FIRST_INSTALL_TIME_KEY, 0L)

    fun setLastRequestTime(value: Long) {
        writeLong(LAST_REQUEST_TIME_KEY, value)
    }

    fun getLastRequestTime() = readLong(LAST_REQUEST_TIME_KEY, 0L)

    // ad impression
    fun setAdImpression(value: Float) {
        writeFloat(AD_IMPRESSION_KEY, value)
    }

    fun getAdImpression() = readFloat(AD_IMPRESSION_KEY, 0f)

    /**
     * Reads any caller-built key as a long, such as a per-slot key built outside this class.
     */
    fun getLong(key: String, defValue: Long) = readLong(key, defValue)

    // =====Private=====
    private fun initMmkv() {
        // Initializes only while no root dir is set, so calls after a successful setup do nothing.
        if (MMKV.getRootDir() == null) {
            try {
                // Native libraries are loaded through NativeLibraryLoader instead of MMKV's
                // default loading.
                MMKV.initialize(
                    ctx
                ) { libName ->
                    loadMmkvLibrary(libName)
                }
            } catch (e: UnsatisfiedLinkError) {
                // The link error is logged and not rethrown, so the caller carries on.
                Logger2.error(TAG, "initMMKV UnsatisfiedLinkError: $e")
            }
        }
    }

    private fun loadMmkvLibrary(libName: String) {
        try {
            NativeLibraryLoader.load(ctx, libName)
        } catch (e: MissingLibraryException) {
            // A missing library is only logged here.
            Logger2.error(TAG, e.toString())
        }
    }

    private fun writeString(key: String, value: String) {
        // The outer apply is Kotlin's scope function; it passes the editor to applyEdit, which
        // decides whether Editor.apply() is called.
        preferences.edit().putString(key, value).apply {
            applyEdit(this)
        }
    }

    private fun writeLong(key: String, value: Long) {
        preferences.edit().putLong(key, value).apply {
            applyEdit(this)
        }
    }

    private fun writeFloat(key: String, value: Float) {
        preferences.edit().putFloat(key, value).apply {
            applyEdit(this)
        }
    }

    private fun readString(key: String, defValue: String): String {
        // getString can return null for a stored null, so defValue is used then too.
        return preferences.getString(key, defValue) ?: defValue
    }

    private fun readLong(key: String, defValue: Long): Long {
        return preferences.getLong(key, defValue)
    }

    private fun readFloat(key: String, defValue: Float): Float {
        return preferences.getFloat(key, defValue)
    }

    // Only apply the edit when MMKV is not initialized
    private fun applyEdit(editor: SharedPreferences.Editor) {
        // MMKV's editor persists on each put, so only a SharedPreferences editor needs apply() to
        // write to disk.
        if (!useMmkv) {
            editor.apply()
        }
    }

    /**
     * Recomputed from MMKV's root dir on every write.
     */
    private val useMmkv: Boolean
        get() = !TextUtils.isEmpty(MMKV.getRootDir())

    // =====Static Members=====
    companion object {
        private const val TAG = "[Plutus]AdSPManager"
        private const val LAST_REQUEST_TIME_KEY = "last_request_time"
        private const val FIRST_INSTALL_TIME_KEY = "first_install_time"
        private const val AD_IMPRESSION_KEY = "ad_impression_key"
        private const val AD_CONFIG_KEY = "ad_config_key"
        private const val AD_SCENE_KEY = "ad_scene_key"
        private const val AB_TEST_INFO_KEY = "ab_test_info"
        private const val NATIVE_LAST_SHOW_TIME = "native_last_show_time"
        private const val REWARD_LAST_SHOW_TIME_KEY = "reward_last_show_time"
        private const val REWARD_INTERSTITIAL_LAST_SHOW_TIME_KEY =
            "reward_interstitial_last_show_time"
        private const val INTERSTITIAL_LAST_SHOW_TIME_KEY = "interstitial_last_show_time"
        private const val SPLASH_LAST_SHOW_TIME_KEY = "splash_last_show_time"

        private const val GLOBAL_NATIVE_LAST_SHOW_TIME = "global_native_last_show_time"
        private const val GLOBAL_REWARD_LAST_SHOW_TIME_KEY = "global_reward_last_show_time"
        private const val GLOBAL_INTERSTITIAL_LAST_SHOW_TIME_KEY =
            "global_interstitial_last_show_time"
        private const val GLOBAL_SPLASH_LAST_SHOW_TIME_KEY = "global_splash_last_show_time"

        // Maps five ad types to per-slot key prefixes; any other type gives "", which callers
        // treat as unsupported.
        private fun getLastShowKey(adType: AdType): String {
            return when (adType) {
                AdType.IS -> INTERSTITIAL_LAST_SHOW_TIME_KEY
                AdType.RWIS -> REWARD_INTERSTITIAL_LAST_SHOW_TIME_KEY
                AdType.RW -> REWARD_LAST_SHOW_TIME_KEY
                AdType.SP -> SPLASH_LAST_SHOW_TIME_KEY
                AdType.NA -> NATIVE_LAST_SHOW_TIME
                else -> ""
            }
        }

        // Public, unlike the per-slot lookup, and covers only four types; RWIS falls to "".
        fun getGlobalLastShowKey(adType: AdType): String {
            return when (adType) {
                AdType.IS -> GLOBAL_INTERSTITIAL_LAST_SHOW_TIME_KEY
                AdType.RW -> GLOBAL_REWARD_LAST_SHOW_TIME_KEY
                AdType.SP -> GLOBAL_SPLASH_LAST_SHOW_TIME_KEY
                AdType.NA -> GLOBAL_NATIVE_LAST_SHOW_TIME
                else -> ""
            }
        }
    }
}
