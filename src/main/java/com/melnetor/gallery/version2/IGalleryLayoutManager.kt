/*
 * Describes the sizes, column count, foreground color, RecyclerView decorations and Glide request
 * options that a gallery layout needs for its main grid and its recent-items list.
 */
package com.melnetor.gallery.version2

import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.request.RequestOptions

interface IGalleryLayoutManager {

    fun getMainItemViewSize(): Int

    fun getRecentItemViewSize(): Int

    fun getRowNum(): Int

    fun getForeGroundColor(): Int

    fun getMainItemItemDecoration(): RecyclerView.ItemDecoration

    fun getRecentItemDecoration(): RecyclerView.ItemDecoration

    fun applyMainItemGlideRequestOptions(size: Int) : RequestOptions

    fun applyRecentItemGlideRequestOptions(size: Int) : RequestOptions
}
