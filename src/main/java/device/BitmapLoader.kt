package device

import android.app.ActivityManager
import android.content.Context
import com.cydelor.common.utils.AppContextHolder
import ib.CacheUtils

/**
 * Device facts for the content server: the package level that picks the size of the resources
 * (from the device memory), the device description, and a stable signature of the device.
 */
object BitmapLoader {
    private const val GB = 1024L * 1024L * 1024L

    /** The device memory in MB; 0 when unknown. */
    @JvmStatic
    fun getMemorySize(): Long {
        val am = AppContextHolder.getContext().getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return 0
        val info = ActivityManager.MemoryInfo()
        am.getMemoryInfo(info)
        return info.totalMem / (1024L * 1024L)
    }

    /** 1 under 3 GB of memory, 2 under 6 GB, 3 above; -1 when the memory is unknown. */
    @JvmStatic
    fun getPackageLevel(context: Context): Int {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return -1
        val info = ActivityManager.MemoryInfo()
        am.getMemoryInfo(info)
        val total = info.totalMem
        return when {
            total <= 0 -> -1
            total < 3 * GB -> 1
            total < 6 * GB -> 2
            else -> 3
        }
    }

    @JvmStatic
    fun getDeviceInfo(context: Context): DeviceInfo {
        val metrics = context.resources.displayMetrics
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val memory = ActivityManager.MemoryInfo().also { am?.getMemoryInfo(it) }.totalMem
        return DeviceInfo(
            resolution = "${metrics.widthPixels}x${metrics.heightPixels}",
            memSize = if (memory > 0) ((memory + GB - 1) / GB).toInt() else -1
        )
    }

    /** md5 of the device's brand, model and hardware. */
    @JvmStatic
    fun getDeviceSignature(context: Context): String =
        DeviceInfo().let { CacheUtils.getStringMd5("${it.brand}|${it.model}|${it.hardware}") }
}
