package camera

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import permission.CameraPermissionHelper

/** Whether a capture can start now: a camera exists and may be used; otherwise it asks for it. */
object CameraChecker {
    @JvmStatic
    fun canCapture(activity: Activity): Boolean {
        if (!activity.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) return false
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return true
        }
        CameraPermissionHelper.requestPermission(activity)
        return false
    }
}
