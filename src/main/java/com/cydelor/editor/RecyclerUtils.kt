package com.cydelor.editor

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** Scrolling of the editors' resource lists. */
object RecyclerUtils {

    /** Brings the item at [position] into the middle of the list where it can, else into view. */
    @JvmStatic
    fun scrollToPosition(list: RecyclerView, position: Int) {
        val count = list.adapter?.itemCount ?: 0
        if (position < 0 || position >= count) return
        val manager = list.layoutManager
        if (manager is LinearLayoutManager && list.width > 0) {
            val item = list.getChildAt(0)?.width ?: 0
            manager.scrollToPositionWithOffset(position, (list.width - item) / 2)
        } else {
            list.scrollToPosition(position)
        }
    }

    /** Redraws the items from [from] on (their enabled look follows the editor's state). */
    @JvmStatic
    fun refreshItems(list: RecyclerView, from: Int) {
        val adapter = list.adapter ?: return
        if (from < adapter.itemCount) adapter.notifyItemRangeChanged(from, adapter.itemCount - from)
    }
}
