package com.cydelor.common.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Read access to the shared media: READ_MEDIA_AUDIO and READ_MEDIA_IMAGES from Android 13 on,
 * READ_EXTERNAL_STORAGE before.
 */
object StoragePermissionHelper {
    @JvmStatic
    fun permissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arrayOf(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES)
        else arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)

    @JvmStatic
    fun hasPermission(context: Context): Boolean = permissions().all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    @JvmStatic
    fun hasStoragePermission(context: Context): Boolean = hasPermission(context)

    /** True when the system would show why the app asks for the photos again. */
    @JvmStatic
    fun shouldShowRationale(activity: Activity): Boolean =
        permissions().any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }

    @JvmStatic
    fun requestPermission(activity: Activity, requestCode: Int) {
        ActivityCompat.requestPermissions(activity, permissions(), requestCode)
    }

    /** Storage request code of the gallery screens. */
    const val REQUEST_CODE = 10

    @JvmStatic
    fun requestPermission(activity: Activity) = requestPermission(activity, REQUEST_CODE)

    /** 0 no access, 1 all media, 2 only the photos the user picked (Android 14 partial access). */
    @JvmStatic
    fun getPermissionState(context: Context): Int = when {
        hasPermission(context) -> 1
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && ContextCompat.checkSelfPermission(
            context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
        ) == PackageManager.PERMISSION_GRANTED -> 2
        else -> 0
    }

    /** Opens this app's page of the system settings. */
    @JvmStatic
    fun openAppSettings(activity: Activity) {
        val intent = android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(android.net.Uri.fromParts("package", activity.packageName, null))
        try {
            activity.startActivity(intent)
        } catch (e: Exception) {
        }
    }
}
