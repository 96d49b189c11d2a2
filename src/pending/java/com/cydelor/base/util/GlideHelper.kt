package com.cydelor.base.util

import android.app.Activity
import android.content.Context
import com.bumptech.glide.c_2
import com.bumptech.glide.request.e_2

object GlideHelper {

    private var requests: List<e_2> = ArrayList()

    /**
     * Only an Activity is checked; any other Context counts as live.
     */
    private val Context.isActivityGone: Boolean
        get() {
            return when (this) {
                is Activity -> {
                    isFinishing || isDestroyed
                }
                else -> {
                    false
                }
            }
        }

    fun pauseGlide(context: Context) {
        // Does nothing for a finishing or destroyed activity.
        if (context.isActivityGone) return
        c_2.u(context).t()
    }

    fun resumeGlide(context: Context) {
        if (context.isActivityGone) return
        c_2.u(context).v()
    }
}
