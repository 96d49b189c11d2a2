package common

import android.content.Context
import com.cydelor.storagesdk.StorageManager

/**
 * The traffic sources' saved state ("hasFetch", each source's cached attribution), kept in the
 * store that the sources read through StorageManager.
 */
object SessionStore {
    @JvmStatic
    fun put(context: Context, key: String, value: Any) {
        val storage = StorageManager.getStorage()
        when (value) {
            is Boolean -> storage.putBoolean(key, value)
            is Int -> storage.putInt(key, value)
            is Long -> storage.putLong(key, value)
            is Float -> storage.putFloat(key, value)
            is Double -> storage.putDouble(key, value)
            else -> storage.putString(key, value.toString())
        }
    }

    /** Whether the deferred app link was fetched once already. */
    @JvmStatic
    fun getHasFetch(context: Context): Any = StorageManager.getStorage().getBoolean("hasFetch", false)
}
