package com.cydelor.home.main.view

import android.view.TextureView
import android.widget.ImageView
import android.widget.TextView
import com.cydelor.home.main.recommend.PlayerViewHolder
import databinding.AiPhotoBannerBinding

/**
 * Exposes the cover, texture view and free-try button that the player base class and the banner
 * adapter work with.
 */
class AiPhotoBannerHolder(binding: AiPhotoBannerBinding) : PlayerViewHolder(binding.root) {

    private val holderName = "AiPhotoBannerHolder"

    private val textureView: TextureView = binding.textureView
    private val freeTryText: TextView = binding.tvFreeTry
    private val coverView: ImageView = binding.ivCover
    override fun getCover(): ImageView {
        return coverView
    }

    /**
     * A fixed name, the same for every instance of this holder.
     */
    override fun getTag(): String {
        return holderName
    }

    override fun getTextureView(): TextureView? {
        return textureView
    }

    fun getFreeTryView(): TextView {
        return freeTryText
    }
}
