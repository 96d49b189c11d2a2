package device

import android.os.Build

/** The device as the content server's resource list is told about it. */
data class DeviceInfo(
    val brand: String = Build.BRAND,
    val manufacturer: String = Build.MANUFACTURER,
    val model: String = Build.MODEL,
    val hardware: String = Build.HARDWARE,
    val osVersion: String = Build.VERSION.RELEASE,
    val sdkVersion: Int = Build.VERSION.SDK_INT,
    /** The screen size in pixels, "<width>x<height>". */
    val resolution: String = "",
    /** The device memory in whole GB; -1 when unknown. */
    val memSize: Int = -1
)
