package com.cydelor.base.util

import android.app.Activity
import com.cydelor.base.manager.PageBackManager

/**
 * Marks when the preview is left for the make flow and when the user is back on it.
 */
object PreviewStateHelper {
    @JvmStatic
    fun onLeave(activity: Activity) {
        PageBackManager.setBackFrom(null)
        PageBackManager.setExitDetail(false)
    }

    @JvmStatic
    fun onReturn(activity: Activity) {
        PageBackManager.setBackFrom(null)
        PageBackManager.setDetailPaused(false)
        PageBackManager.setDetailResumed(true)
    }
}
