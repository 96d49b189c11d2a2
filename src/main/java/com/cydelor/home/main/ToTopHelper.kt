package com.cydelor.home.main

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Shows the "to top" button once the list has scrolled more than a screen height down, and hides
 * it again near the top.
 */
class ToTopHelper private constructor(activity: Activity, private val button: View) {

    private val threshold = activity.resources.displayMetrics.heightPixels
    private var scrolled = 0

    val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            scrolled = (scrolled + dy).coerceAtLeast(0)
            button.visibility = if (scrolled > threshold) View.VISIBLE else View.GONE
        }
    }

    fun reset() {
        scrolled = 0
        button.visibility = View.GONE
    }

    companion object {
        fun create(activity: Activity, button: View): ToTopHelper = ToTopHelper(activity, button).also { it.reset() }
    }
}
