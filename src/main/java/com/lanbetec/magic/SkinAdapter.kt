/*
 * Shows a horizontal row of skin icons, each item an Int skin value, and tracks one selected
 * position. The selection starts from the value stored under key_save_roop_skin. A tap moves the
 * selection, redraws all rows and passes the tapped skin value to onSkinSelected. setEditable
 * switches icons 1 to 5 to their editable images, and createItemDecoration supplies the spacing
 * between items.
 */
package com.lanbetec.magic

import android.annotation.SuppressLint
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.base.KeyValueStore
import com.cydelor.common.utils.AppContextHolder
import com.cydelor.common.utils.DensityUtils
import we.AigcIds
import we.DrawableIds
import we.R

class SkinAdapter : ListAdapter<Int, SkinAdapter.SkinViewHolder>(IntDiffCallback()) {

    private var edgePadding: Int = DensityUtils.dp2px(AppContextHolder.getAppContext(), 28f)
    private var itemSpacing: Int = DensityUtils.dp2px(AppContextHolder.getAppContext(), 20f)
    private var editable: Boolean = false
    var onSkinSelected: ((Int) -> Unit)? = null

    /**
     * Holds a position in the list, not a skin value, and bind compares it with each row's
     * position. Only handleItemClick changes it.
     */
    var selectedIndex: Int = KeyValueStore.getInstance().getInt(
        AppContextHolder.getAppContext(), "key_save_roop_skin", 0
    )
        private set

    private fun getItemAt(position: Int): Int? {
        return getItem(position)
    }

    fun isEditable(): Boolean {
        return editable
    }

    fun setEditable(value: Boolean) {
        // Skips the full redraw when the mode does not change.
        if (editable == value) {
            return
        }
        editable = value
        notifyDataSetChanged()
    }

    private fun handleItemClick(position: Int) {
        // The callback gets the skin value at this position, while selectedIndex keeps the
        // position itself.
        selectedIndex = position
        notifyDataSetChanged()
        // 回调选中皮肤
        onSkinSelected?.invoke(getItem(position))
    }

    fun createItemDecoration(): RecyclerView.ItemDecoration {
        return object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect, view: View, parent: RecyclerView,
                state: RecyclerView.State
            ) {
                val position = parent.getChildLayoutPosition(view)
                // The first and last items get edgePadding on their outer side, and every other
                // side gets half of itemSpacing, so neighbours end up itemSpacing apart: 28dp at
                // the ends and 10 + 10 = 20dp between items. A single item gets edgePadding on
                // both sides.
                outRect.left = if (position == 0) edgePadding else itemSpacing / 2
                outRect.right = if (position == itemCount - 1) edgePadding else itemSpacing / 2
                outRect.bottom = 0
            }

        }
    }

    override fun onBindViewHolder(holder: SkinViewHolder, @SuppressLint("RecyclerView") position: Int) {
        holder.bind(position)
        holder.itemView.setOnClickListener { handleItemClick(position) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SkinViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(AigcIds.SKIN_ITEM, parent, false)
        return SkinViewHolder(view)
    }

    open inner class SkinViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val iconView: ImageView = itemView.findViewById(R.id.iv_skin_icon)

        fun bind(position: Int) {
            // Value 0 has one image in both modes; values 1 to 5 pick their editable image when
            // editing; any other value sets no image.
            when (getItemAt(position)) {
                0 -> iconView.setImageResource(DrawableIds.SKIN_0)
                1 -> {
                    if (isEditable()) {
                        iconView.setImageResource(DrawableIds.SKIN_1_EDITABLE)
                    } else {
                        iconView.setImageResource(DrawableIds.SKIN_1)
                    }
                }
                2 -> {
                    if (isEditable()) {
                        iconView.setImageResource(DrawableIds.SKIN_2_EDITABLE)
                    } else {
                        iconView.setImageResource(DrawableIds.SKIN_2)
                    }
                }
                3 -> {
                    if (isEditable()) {
                        iconView.setImageResource(DrawableIds.SKIN_3_EDITABLE)
                    } else {
                        iconView.setImageResource(DrawableIds.SKIN_3)
                    }
                }
                4 -> {
                    if (isEditable()) {
                        iconView.setImageResource(DrawableIds.SKIN_4_EDITABLE)
                    } else {
                        iconView.setImageResource(DrawableIds.SKIN_4)
                    }
                }
                5 -> {
                    if (isEditable()) {
                        iconView.setImageResource(DrawableIds.SKIN_5_EDITABLE)
                    } else {
                        iconView.setImageResource(DrawableIds.SKIN_5)
                    }
                }
            }
            // Marks only the row whose position equals selectedIndex as selected.
            itemView.isSelected = (selectedIndex == position)
        }
    }

}
