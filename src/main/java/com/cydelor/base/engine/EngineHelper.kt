package com.cydelor.base.engine

import android.app.Activity

object EngineHelper {
    /** A finishing or destroyed screen shows nothing more. */
    @JvmStatic
    fun isActivityDestroyed(activity: Activity?): Boolean =
        activity == null || activity.isFinishing || activity.isDestroyed
}
