package com.cydelor.common.utils

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Whether the app may read the user's photos, and whether the system would explain why it asks.
 */
object StoragePermissionHelper {

    private val permission: String
        get() = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE

    @JvmStatic
    fun hasPermission(activity: Activity): Boolean =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    @JvmStatic
    fun hasStoragePermission(activity: Activity): Boolean = hasPermission(activity)

    @JvmStatic
    fun shouldShowRationale(activity: Activity): Boolean =
        ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
}
