package resource

import android.content.Context
import device.BitmapLoader

/** Settings of the resource requests. */
object ResourceConfig {
    /** The device's package level, which picks the resource packages sized for it. */
    fun getLevel(context: Context): Int = BitmapLoader.getPackageLevel(context)
}
