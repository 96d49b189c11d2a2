/*
 * Sets only horizontal offsets: each item gets gap on both sides, so neighbours sit two gaps
 * apart, and the first and last items get edge on their outer side.
 */
package com.cydelor.editor.view

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.fxeditor.R

/** Even gaps between the items of an editor's horizontal resource list, wider at its two ends. */
class ItemSpacingDecoration(context: Context) : RecyclerView.ItemDecoration() {
    private val gap = context.resources.getDimensionPixelOffset(R.dimen.dp_5)
    private val edge = context.resources.getDimensionPixelOffset(R.dimen.dp_13)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // A view with no adapter position, such as one being removed, keeps the offsets it was
        // given.
        if (position == RecyclerView.NO_POSITION) return
        val last = state.itemCount - 1
        // With a single item, position 0 is also last, so it gets edge on both sides.
        outRect.set(if (position == 0) edge else gap, 0, if (position == last) edge else gap, 0)
    }
}
