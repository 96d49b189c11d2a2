/*
 * Binds the views of one inflated banner item to the members a PlayerViewHolder requires: the
 * texture view used for playback, the cover image, and a fixed log tag. It also keeps the "free
 * try" button so the adapter can style it and attach clicks.
 */
package com.cydelor.home.main.view

import android.view.TextureView
import android.widget.ImageView
import android.widget.TextView
import com.cydelor.home.main.recommend.PlayerViewHolder
import databinding.AiPhotoBannerBinding

class AiPhotoBannerHolder(binding: AiPhotoBannerBinding) : PlayerViewHolder(binding.root) {

    private val holderName = "AiPhotoBannerHolder"

    private val textureViewOfBanner: TextureView = binding.textureView
    private val freeTryText: TextView = binding.tvFreeTry
    private val coverView: ImageView = binding.ivCover
    override val cover: ImageView
        get() = coverView

    override val tag: String
        get() = holderName

    override val textureView: TextureView
        get() = textureViewOfBanner

    /**
     * The adapter uses this view for the button background, text colours and click listener.
     */
    fun getFreeTryView(): TextView {
        return freeTryText
    }
}
