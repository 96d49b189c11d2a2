/*
 * Reports soft-keyboard changes by measuring, on each global layout of the decor view, how much of
 * the root view lies below the visible window frame. Each added listener keeps its own shown flag,
 * so its callbacks fire only when that state flips.
 */
package com.cydelor.common.utils

import android.app.Activity
import android.graphics.Rect

/**
 * Tells when the soft keyboard appears or goes, by watching how much of the window it covers.
 */
object KeyboardUtils {

    interface KeyboardListener {
        fun onKeyboardShown(height: Int)
        fun onKeyboardHidden(height: Int)
    }

    @JvmStatic
    fun addListener(activity: Activity, listener: KeyboardListener) {
        val root = activity.window.decorView
        var shown = false
        root.viewTreeObserver.addOnGlobalLayoutListener {
            val visible = Rect()
            root.getWindowVisibleDisplayFrame(visible)
            val covered = root.rootView.height - visible.bottom
            // More than a fifth of the root height counts as shown: with a 2000 px root, 401 px
            // covered is shown and 400 px is not.
            val nowShown = covered > root.rootView.height / 5
            if (nowShown != shown) {
                shown = nowShown
                if (shown) listener.onKeyboardShown(covered) else listener.onKeyboardHidden(covered)
            }
        }
    }
}
