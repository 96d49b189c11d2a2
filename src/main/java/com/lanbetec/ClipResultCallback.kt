/*
 * Passes a clip result on to the caller's callback when it holds a path, and reports a null or
 * empty path as a failure on the gallery screen.
 */
package com.lanbetec

import android.app.Activity
import android.text.TextUtils
import android.util.Log

import com.cydelor.edit.StringRes2

import toast.ToastUtils

class ClipResultCallback(private val activity: GallerySingleActivity, private val context: Activity, private val callback: (String) -> Unit) : (String?) -> Unit {
    override fun invoke(clipPath: String?) {
        // On failure the callback is never called; the loading dialog is hidden and a toast is
        // shown instead.
        if (clipPath == null || TextUtils.isEmpty(clipPath)) {
            Log.e("GalleryActivity", "Clip failed!")
            activity.hideLoadingDialog()
            ToastUtils.showRes(context, StringRes2.clipFailed)
        } else {
            callback.invoke(clipPath)
        }
    }

}
