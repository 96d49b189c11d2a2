package com.cydelor.base.recommend

import android.app.Activity

/**
 * Which pages show recommendations at the moment: a page attaches on create and detaches when it
 * finishes.
 */
object RecommendTracker {
    private val pages = LinkedHashSet<String>()

    @JvmStatic
    @Synchronized
    fun attach(page: Activity) {
        pages.add(page.javaClass.name + "@" + System.identityHashCode(page))
    }

    @JvmStatic
    @Synchronized
    fun detach(page: Activity) {
        pages.remove(page.javaClass.name + "@" + System.identityHashCode(page))
    }

    @JvmStatic
    @Synchronized
    fun isShowing(): Boolean = pages.isNotEmpty()
}
