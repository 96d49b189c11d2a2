/*
 * Adds spacing around grid items in a RecyclerView. Each item's adapter position becomes a column
 * and a row, and the spacing is split so that every column gets the same total width. With
 * includeEdge, the outer edges also get spacing and the last row may use lastBottomSpacing.
 * Without it, only the inner column gaps and the top row get spacing. A full-width header at
 * position 0 is skipped.
 */
package com.cydelor.base.view

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class GridSpacingItemDecoration(
    private val spanCount: Int,
    private val spacing: Int,
    private val lastBottomSpacing: Int?,
    private val includeEdge: Boolean,
    private val hasHeader: Boolean
) : RecyclerView.ItemDecoration() {

    /**
     * tag: true表示使用工具类设置间距 false表示不使用, 非Boolean的tag按true处理
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        var position = parent.getChildAdapterPosition(view) // item position
        // A Boolean false tag opts a view out.
        val useSpacing = (view.tag as? Boolean) ?: true
        val headerOffset = if (hasHeader) 1 else 0
        // header不需要设置间距
        if (hasHeader && position == 0 || !useSpacing) {
            return
        }
        if (hasHeader) {
            // With spanCount 3, position 1 becomes 3, which is row 1, column 0, just below the
            // header row 0.
            position += spanCount - 1 // the header takes the whole first row
        }
        val column = position % spanCount // item column
        val row = position / spanCount // item row index
        // Counting the header as a full row keeps maxRow right; with 8 items and spanCount 3, the
        // count is 10 and maxRow is 4.
        val count = (parent.adapter?.itemCount ?: 0) + if (hasHeader) spanCount - 1 else 0
        var maxRow = count / spanCount
        if (count % spanCount != 0) {
            maxRow += 1
        }
        if (includeEdge) {
            // With spanCount 3 and spacing 30, the columns get left/right values of 30/10, 20/20
            // and 10/30, so each inner gap is 10+20=30, the same as the edges.
            outRect.left = spacing - column * spacing / spanCount
            outRect.right = (column + 1) * spacing / spanCount
            if (row == headerOffset) { // top edge
                outRect.top = spacing
            }
            if (row == maxRow - 1) {
                outRect.bottom = lastBottomSpacing ?: spacing
            } else {
                outRect.bottom = spacing // item bottom
            }
        } else {
            outRect.left = column * spacing / spanCount
            outRect.right = spacing - (column + 1) * spacing / spanCount
            if (row == headerOffset) { // top edge
                outRect.top = spacing
            }
        }
    }
}
