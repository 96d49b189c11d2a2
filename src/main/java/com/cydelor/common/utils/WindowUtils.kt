package com.cydelor.common.utils

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager

/** Full-screen and immersive set-up of dialog and activity windows. */
object WindowUtils {
    /** Kotlin callers reach the helpers through `WindowUtils.instance`. */
    @JvmStatic
    val instance: WindowUtils
        get() = this

    private const val IMMERSIVE_FLAGS = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

    /** A dialog window that fills the screen, with a transparent background. */
    @JvmStatic
    fun configureWindow(window: Window?) {
        window ?: return
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setFullScreen(window)
    }

    @JvmStatic fun initWindow(window: Window?) = configureWindow(window)

    /** Re-applies the full-screen flags, e.g. after the window regained focus. */
    @JvmStatic
    fun refreshWindow(window: Window?) {
        window ?: return
        setFullScreen(window)
        hideSystemUI(window)
    }

    @Suppress("DEPRECATION")
    @JvmStatic
    fun setFullScreen(window: Window?) {
        window ?: return
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
    }

    @Suppress("DEPRECATION")
    @JvmStatic
    fun hideSystemUI(window: Window?) {
        window ?: return
        window.decorView.systemUiVisibility = IMMERSIVE_FLAGS
    }

    /** Hides the system bars while [immersive] is true, shows them otherwise. */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun setImmersive(activity: Activity, immersive: Boolean) {
        activity.window.decorView.systemUiVisibility =
            if (immersive) IMMERSIVE_FLAGS else View.SYSTEM_UI_FLAG_VISIBLE
    }

    /** True when the display has a cutout at the top. */
    @JvmStatic
    fun hasNotch(activity: Activity): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false
        return activity.window.decorView.rootWindowInsets?.displayCutout != null
    }

    /** True when the navigation bar takes room at the bottom of the activity's window. */
    @JvmStatic
    fun isNavigationBarShown(activity: Activity): Boolean {
        val insets = activity.window.decorView.rootWindowInsets ?: return false
        @Suppress("DEPRECATION")
        return insets.systemWindowInsetBottom > 0
    }
}
