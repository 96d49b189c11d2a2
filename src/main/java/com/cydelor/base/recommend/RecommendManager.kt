package com.cydelor.base.recommend

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * The template previews currently open; the recommendation list is built while one is.
 */
object RecommendManager {
    private val pages = mutableListOf<WeakReference<Activity>>()

    @JvmStatic
    fun register(activity: Activity) {
        pages.removeAll { it.get() == null || it.get() === activity }
        pages.add(WeakReference(activity))
    }

    @JvmStatic
    fun unregister(activity: Activity) {
        pages.removeAll { it.get() == null || it.get() === activity }
    }

    @JvmStatic
    fun isPreviewOpen(): Boolean = pages.any { it.get() != null }
}
