/*
 * Computes horizontal item insets for a RecyclerView: each item gets normalSpacing on both sides,
 * except that the outer side of the first and last items gets edgeSpacing. The sides are mirrored
 * when the layout runs right to left. recyclerView must be assigned before setItemOffsets is
 * called, because the direction check reads its context.
 */
package com.cydelor.edit.aiphoto

import android.graphics.Rect
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.common.utils.LayoutUtils

internal class AiPhotoHelpDialogItemOffsets1 {
    lateinit var recyclerView: RecyclerView

    /** 中间item之间的间距 */
    var normalSpacing:Int = 0
    /** 边缘item外侧的间距  */
    var edgeSpacing:Int = 0

    /**
     * Only left and right are written. An item flagged both start and end takes the start branch
     * alone, so in left-to-right layout it gets left=edgeSpacing, right=normalSpacing.
     */
    fun setItemOffsets(outRect: Rect, isStart: Boolean, isEnd: Boolean) {
        outRect.apply {
            left = normalSpacing
            right = normalSpacing
        }
        // 从右到左布局时左右间距互换
        if (LayoutUtils.isRtl(recyclerView.context)) {
            when {
                isStart -> {
                    outRect.left = normalSpacing
                    outRect.right = edgeSpacing
                }
                isEnd -> {
                    outRect.left = edgeSpacing
                    outRect.right = normalSpacing
                }
                else -> {

                }
            }
        } else {
            when {
                isStart -> { // 第一个item的左边和最后一个item的右边使用边缘间距
                    outRect.left = edgeSpacing
                    outRect.right = normalSpacing
                }
                isEnd -> {
                    outRect.left = normalSpacing
                    outRect.right = edgeSpacing
                }
                else -> {

                }
            }
        }
    }
}
