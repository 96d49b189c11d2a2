/*
 * Pauses or resumes Glide requests for a context, but skips the call when the context is an
 * Activity that is already finishing or destroyed, because Glide.with fails for such an activity.
 */
package com.cydelor.base.util

import android.app.Activity
import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.request.Request

object GlideHelper {

    private var requests: List<Request> = ArrayList()

    /**
     * Only an Activity can count as gone; any other Context returns false and always reaches
     * Glide.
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
        if (context.isActivityGone) return
        Glide.with(context).pauseRequests()
    }

    fun resumeGlide(context: Context) {
        if (context.isActivityGone) return
        Glide.with(context).resumeRequests()
    }
}
