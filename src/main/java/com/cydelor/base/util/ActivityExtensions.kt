/*
 * Extension helpers that report whether a context's screen is gone and set an activity's open or
 * close animation, choosing the platform call by Android version.
 */
package com.cydelor.base.util

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build

fun Context.isContextDestroyed(): Boolean {
    return if (this is Activity) {
        isFinishing || isDestroyed
    } else {
        // A context that is not an activity counts as destroyed unless it is the Application
        // itself.
        this !is Application
    }
}

fun Activity.isActivityDestroyed(): Boolean {
    return isFinishing || isDestroyed
}

/**
 * 自定义 Activity 跳转
 */
fun Activity.overrideOpenTransition(enterAnim: Int, exitAnim: Int) {
    // Up to Android 13 the older pending-transition call is used; newer versions use the
    // per-direction override, here for opening.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
        @Suppress("DEPRECATION")
        overridePendingTransition(enterAnim, exitAnim)
    } else {
        overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, enterAnim, exitAnim)
    }
}

/**
 * 自定义 Activity 关闭
 */
fun Activity.overrideCloseTransition(enterAnim: Int, exitAnim: Int) {
    // Same version split as the open transition, with the close direction on newer versions.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
        @Suppress("DEPRECATION")
        overridePendingTransition(enterAnim, exitAnim)
    } else {
        overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, enterAnim, exitAnim)
    }
}
