/*
 * Shows each template's detail image in a list: onCreateViewHolder inflates the item, and
 * onBindViewHolder loads the image with Glide through the holder's bind. After layout, it shrinks
 * the card if it is taller than its item. Items come from the list submitted to the ListAdapter
 * and are matched by TemplateDiffCallback.
 */
package com.lanbetec.magic

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.cydelor.base.bean.MagicAiTemplate
import com.cydelor.common.utils.DensityUtils
import com.cydelor.common.utils.Logger2
import kotlin.math.roundToInt
import we.AigcIds
import we.DrawableIds
import we.R

class DetailAdapter(context: Context) :
    ListAdapter<MagicAiTemplate, RecyclerView.ViewHolder>(TemplateDiffCallback()) {

    open inner class DetailViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val thumbView: ImageView
        val cardView: CardView


        init {
            thumbView = itemView.findViewById(R.id.iv_style_detail_item_thumb)
            cardView = itemView.findViewById(R.id.cardview)
        }

        fun bind(position: Int) {
            val template = getItemAt(position)
            Glide.with(itemView.context)
                .load(template.detailImg)
                .centerCrop()
                .placeholder(DrawableIds.PLACEHOLDER)
                .into(thumbView)
        }
    }

    private fun getItemAt(position: Int): MagicAiTemplate {
        return getItem(position)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Posted to the item view so it runs after the next layout pass, when the item and card
        // heights are measured. Called directly, the heights would not yet reflect this layout.
        holder.itemView.post { fitThumbToHeight(holder) }
        (holder as DetailViewHolder).bind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(AigcIds.MAGIC_STYLE_DETAIL_ITEM, parent, false)
        return DetailViewHolder(view)
    }

    /**
     * 设置卡片大小，保证图片完整
     */
    private fun fitThumbToHeight(holder: RecyclerView.ViewHolder) {
        val viewHeight = holder.itemView.height
        val viewHolder = holder as DetailViewHolder
        val imageHeight = viewHolder.cardView.height
        Logger2.d("MagicStyleDetailItemAdapter", "$viewHeight,$imageHeight")
        // Only a card taller than its item is resized; otherwise the card keeps its layout size.
        // Example: with an item of 900px and 18dp at density 3 being 54px, the card becomes 846px
        // high and round(846 / 3 × 2) = 564px wide, a 2:3 width to height ratio.
        if (viewHeight < imageHeight) {
            viewHolder.cardView.let {
                val layoutParams = viewHolder.cardView.layoutParams
                layoutParams.height =
                    holder.itemView.height - DensityUtils.dp2px(holder.itemView.context, 18f)
                layoutParams.width = (layoutParams.height / 3f * 2).roundToInt()
                it.layoutParams = layoutParams
            }

        }
    }

}
