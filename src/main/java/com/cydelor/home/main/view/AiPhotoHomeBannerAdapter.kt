/*
 * Shows banner items as cover images with a styled "free try" button, and ties each item's holder
 * to PlayerViewHolder release. onCreateHolder inflates a holder and onBindView fills it from
 * BannerItem extension functions. Button clicks reach the injected listener only when ClickGuard
 * allows them. When a holder leaves the window it is released, unless its Activity is finishing.
 * destroy releases every holder still in the base adapter's holder map.
 */
package com.cydelor.home.main.view

import banneradapter.BaseBannerAdapter
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.cydelor.base.bean.BannerItem
import com.cydelor.base.engine.ImageEngine
import com.cydelor.common.utils.ClickGuard
import com.cydelor.common.utils.Logger2
import databinding.AiPhotoBannerBinding
import listener.OnBannerListener

class AiPhotoHomeBannerAdapter(
    private val clickListener: OnBannerListener<BannerItem>
) : BaseBannerAdapter<BannerItem, AiPhotoBannerHolder>() {
    private val logTag = "AiPhotoHomeBannerAdapter"

    /**
     * Clicks that ClickGuard.isClickAllowed(200) rejects are dropped without telling the listener.
     */
    private fun onItemClick(itemData: BannerItem, position: Int, view: View) {
        if (ClickGuard.isClickAllowed(200)) {
            clickListener.OnBannerClick(itemData, position)
        }
    }

    /**
     * Null entries in the holder map are skipped, so only present holders get release().
     */
    fun destroy() {
        val iterator = getHolderMap().iterator()
        while (iterator.hasNext()) {
            val player = iterator.next().value
            player?.release()
        }
    }

    override fun onBindView(
        holder: AiPhotoBannerHolder?,
        itemData: BannerItem?,
        position: Int,
        viewType: Int
    ) {
        // Either value may be null, and then the holder is left unbound.
        if (holder == null || itemData == null) {
            return
        }

        Glide.with(holder.cover.context)
            .load(itemData.coverUrl())
            .into(holder.cover)
        // The background comes from the item's template colour, so each bind builds its own
        // drawable.
        holder.getFreeTryView().background = itemData.backgroundDrawable()
        holder.getFreeTryView().setTextColor(buttonColorList())
        // The lambda captures the position as it was at bind time.
        holder.getFreeTryView().setOnClickListener {
            onItemClick(itemData, position, it)
        }

        Logger2.log(logTag, "onBindView. position=$position, holder=$holder")
    }

    override fun onCreateHolder(parent: ViewGroup?, viewType: Int): AiPhotoBannerHolder {
        // Passing false leaves the actual attaching to the hosting list, and a null parent throws
        // at parent!!.
        val itemBinding = AiPhotoBannerBinding.inflate(
            LayoutInflater.from(parent!!.context),
            parent,
            false
        )
        return AiPhotoBannerHolder(itemBinding)
    }

    override fun onViewAttachedToWindow(holder: AiPhotoBannerHolder) {
        super.onViewAttachedToWindow(holder)
    }

    override fun onViewDetachedFromWindow(holder: AiPhotoBannerHolder) {
        super.onViewDetachedFromWindow(holder)
        // A holder in a non-Activity context is always released. In a finishing Activity the
        // release is skipped here.
        if (holder.itemView.context is Activity) {
            val isFinishing = ImageEngine.isActivityFinishing(holder.itemView.context as Activity)
            if (isFinishing) {
                return
            }
        }
        holder.release()
    }
}
