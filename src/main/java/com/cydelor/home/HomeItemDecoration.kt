/*
 * Adds spacing around home list items: every item gets a 12dp top gap and 16dp side insets, and
 * the adapter's last item also gets a 324dp bottom inset.
 */
package com.cydelor.home

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.common.utils.DensityUtils

class HomeItemDecoration(context: Context) : RecyclerView.ItemDecoration() {
    private val topMargin = DensityUtils.dp2px(context, 12f)
    private val firstTopMargin = DensityUtils.dp2px(context, 12f)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)

        // Both branches currently give 12dp, because firstTopMargin and topMargin hold the same
        // value.
        if (position == 0) {
            outRect.top = firstTopMargin
        } else {
            outRect.top = topMargin
        }
        outRect.left = DensityUtils.dp2px(view.context, 16f)
        outRect.right = DensityUtils.dp2px(view.context, 16f)

        val adapter = parent.adapter
        // 最后一项: 加上底部 margin
        adapter?.let {
            // With 5 items, position 4 equals 5 - 1 and gets the bottom inset; with no adapter
            // set, no bottom inset is applied.
            if (position == it.itemCount - 1) {
                outRect.bottom = DensityUtils.dp2px(view.context, 324f)
            }
        }
    }

}
