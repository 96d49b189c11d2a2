/*
 * Shows template cover images in fixed-width cells, three per screen width after margins and gaps,
 * and reports taps by adapter position through onItemClick. Each bound item view is given the
 * width computed once at construction, and Glide loads the cover into it.
 */
package com.lanbetec.magic

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.cydelor.base.bean.MagicAiTemplate
import com.cydelor.common.utils.DensityUtils
import we.AigcIds
import res.DimenResources
import we.DrawableIds
import we.R

class MagicStyleAdapter(context: Context) :
    ListAdapter<MagicAiTemplate, RecyclerView.ViewHolder>(TemplateDiffCallback()) {

    /**
     * Screen width less two page margins and two item gaps, split in three. Example: a 1080px
     * screen with a 48px margin and a 24px gap gives (1080 − 96 − 48) / 3 = 312px per item.
     */
    private val itemWidth: Int = with(context) {
        ((DensityUtils.getScreenWidth(this) - DensityUtils.getDimenPx(
            this,
            DimenResources.PAGE_MARGIN
        ) * 2
                - DensityUtils.getDimenPx(this, DimenResources.ITEM_GAP) * 2)
                * 1.0f / 3.0f).toInt()
    }
    /**
     * Called with the adapter position of the tapped item; if left null, taps do nothing.
     */
    var onItemClick: ((Int) -> Unit)? = null

    open inner class StyleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val thumbView: ImageView

        init {
            thumbView = itemView.findViewById(R.id.iv_style_item_thumb)
        }

        private fun handleItemClick(position: Int) {
            onItemClick?.invoke(position)
        }

        fun bind(position: Int) {
            // 设置父布局宽度
            itemView.layoutParams.width = itemWidth
            val template = getItemAt(position)
            Glide.with(itemView.context)
                .load(template.coverImg)
                .centerCrop()
                .placeholder(DrawableIds.PLACEHOLDER)
                .into(thumbView)
            // The listener receives the holder's current adapter position at click time.
            itemView.setOnClickListener {
                val currentPosition = adapterPosition
                // NO_POSITION means the holder no longer maps to an item, such as during a
                // removal, so the tap is ignored.
                if (currentPosition != RecyclerView.NO_POSITION) {
                    handleItemClick(currentPosition)
                }
            }
        }
    }

    private fun getItemAt(position: Int): MagicAiTemplate {
        return getItem(position)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as StyleViewHolder).bind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(AigcIds.MAGIC_STYLE_ITEM, parent, false)
        return StyleViewHolder(view)
    }


}
