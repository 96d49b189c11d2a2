/*
 * Staggered grid layout manager whose only change is to catch exceptions from child layout and
 * print their stack trace, so layout errors do not reach the RecyclerView's caller.
 */
package com.cydelor.store.ui.wideget

import android.content.Context
import android.util.AttributeSet

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

class FixStaggeredLayoutManager : StaggeredGridLayoutManager {

    constructor(context: Context, set: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, set, defStyleAttr, defStyleRes)
    constructor(spanCount: Int, orientation: Int) : super(spanCount, orientation)

    // Exceptions thrown during layout are logged instead of crashing.
    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        // Only Exception subclasses are caught, so an Error thrown by super still propagates.
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
