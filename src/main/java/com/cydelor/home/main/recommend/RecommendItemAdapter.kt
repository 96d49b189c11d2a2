/*
 * Binds RecommendItemData to RecommendViewHolder for a banner. Each holder is created from an
 * inflated binding, its cover is loaded with Glide, and it shows the truncated name. Binding never
 * starts video. When a view is detached, its holder's player is released unless the context is an
 * Activity for which isActivityAlive() is true. destroy() releases every holder in the base
 * adapter's holder map.
 */
package com.cydelor.home.main.recommend

import banneradapter.BaseBannerAdapter
import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import binding.AiPhotoUtils
import com.bumptech.glide.Glide
import com.cydelor.base.engine.isActivityAlive
import com.cydelor.common.utils.Logger
import picture.editor.pictureeditor.pics.fx.R

class RecommendItemAdapter constructor(
    private val context: Context,
) : BaseBannerAdapter<RecommendItemData, RecommendViewHolder>() {

    private val tag = "AiPhotoHomeRecommendAdapter"

    override fun onBindView(
        holder: RecommendViewHolder?,
        data: RecommendItemData?,
        position: Int,
        size: Int,
    ) {
        if (holder == null || data == null) return
        with(holder.cover) {
            // The item is stored on the view under R.id.item_data, so code that holds the view can
            // get the bound item back.
            setTag(R.id.item_data, data)
            // A recycled holder may have had its cover hidden by an earlier first frame, so it is
            // shown again.
            visibility = View.VISIBLE
            Glide.with(this@RecommendItemAdapter.context)
                .load(data.cover)
                .into(this)
        }
        with(holder.templateName) {
            text = data.name
        }

        Logger.d(tag, "onBindView. position=$position, holder=$holder")
    }

    override fun onCreateHolder(parent: ViewGroup?, viewType: Int): RecommendViewHolder {
        // parent is taken as non-null; a null parent throws here.
        val binding = AiPhotoUtils.inflate(LayoutInflater.from(parent!!.context), parent, false)
        return RecommendViewHolder(binding)
    }

    override fun onViewAttachedToWindow(holder: RecommendViewHolder) {
        super.onViewAttachedToWindow(holder)
        Logger.d(tag, "onViewAttachedToWindow. holder=$holder")
    }

    override fun onViewDetachedFromWindow(holder: RecommendViewHolder) {
        super.onViewDetachedFromWindow(holder)
        // For a live Activity the holder keeps its player through detach. For any other context,
        // or an Activity that is no longer alive, playback is released.
        holder.itemView.context.run {
            if (this is Activity && this.isActivityAlive()) return
        }
        holder.release()
        Logger.d(tag, "onViewDetachedFromWindow. holder=$holder")
    }

    /**
     * Map values may be null, so each one is released through a safe call.
     */
    fun destroy() {
        getHolderMap().forEach {
            it.value?.release()
        }
    }
}
