package appinfo

import android.content.Context
import android.content.pm.PackageManager

/**
 * The installed app's own package information.
 */
object AppInfo {
    /** The version name, or "" when the package can't be read. */
    @JvmStatic
    fun getVersionName(context: Context): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    } catch (e: PackageManager.NameNotFoundException) {
        ""
    }
}
