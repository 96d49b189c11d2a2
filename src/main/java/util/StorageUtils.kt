package util

import android.os.Environment
import android.os.StatFs

/** Free space where the app keeps its files, in bytes. */
object StorageUtils {
    @JvmStatic
    fun getAvailableSize(): Long = try {
        StatFs(Environment.getDataDirectory().path).availableBytes
    } catch (e: Exception) {
        0L
    }
}
