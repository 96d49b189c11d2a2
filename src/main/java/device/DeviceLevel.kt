package device

import android.app.ActivityManager
import android.content.Context

/**
 * How capable the device is: 0 for low-end (under 2 GB of memory), 1 for mid-range, 2 from 4 GB.
 */
object DeviceLevel {
    @JvmStatic
    fun getLevel(context: Context): Int {
        val info = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(info)
        val gb = info.totalMem / (1024.0 * 1024 * 1024)
        return when {
            gb >= 4 -> 2
            gb >= 2 -> 1
            else -> 0
        }
    }
}
