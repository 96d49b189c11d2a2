/*
 * Maps the inflated binding's texture view, cover and template name into PlayerViewHolder, under a
 * fixed log tag, for RecommendItemAdapter to fill.
 */
package com.cydelor.home.main.recommend

import android.view.TextureView
import android.widget.ImageView
import android.widget.TextView
import binding.AiPhotoUtils

class RecommendViewHolder(binding: AiPhotoUtils) : PlayerViewHolder(binding.root) {

    override val tag: String = "AiPhotoRecommendHolder"

    override val textureView: TextureView = binding.textureView

    override val cover: ImageView = binding.ivCover

    val templateName: TextView = binding.tvTemplateName
}
