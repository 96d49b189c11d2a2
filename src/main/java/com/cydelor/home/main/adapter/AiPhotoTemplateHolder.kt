/*
 * Finds the thumbnail, tag and name views once, when the holder is created, so binding does not
 * search the layout again. The adapters fill them through the three getters, and webpView hands
 * the same thumbnail to WebpViewHolder callers as the image to animate.
 */
package com.cydelor.home.main.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import picture.editor.pictureeditor.pics.fx.R

/**
 * One template card: thumbnail, hot/new tag and name.
 */
internal class AiPhotoTemplateHolder(itemView: View) : RecyclerView.ViewHolder(itemView), WebpViewHolder {
    private val thumb: ImageView = itemView.findViewById(R.id.iv_template_thumb)
    private val tag: ImageView = itemView.findViewById(R.id.iv_template_tag)
    private val name: TextView = itemView.findViewById(R.id.tv_template_name)

    fun thumbView(): ImageView = thumb

    fun tagView(): ImageView = tag

    fun nameView(): TextView = name

    override fun webpView(): ImageView = thumb
}
