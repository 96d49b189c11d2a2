package com.cydelor.common.utils

object SavePathUtils {
    /** The app's own folder for files it saves, or null when there is no storage. */
    @JvmStatic
    fun getRootPath(): String? = AppContextHolder.getAppContext().getExternalFilesDir(null)?.absolutePath
        ?: AppContextHolder.getAppContext().filesDir?.absolutePath
}
