package permission

import android.Manifest
import android.app.Activity
import androidx.core.app.ActivityCompat

/** Asks for the camera; the answer comes to onRequestPermissionsResult with request code 1. */
object CameraPermissionHelper {
    const val REQUEST_CODE = 1

    @JvmStatic
    fun requestPermission(activity: Activity) {
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), REQUEST_CODE)
    }
}
