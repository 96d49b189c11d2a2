package com.melnetor.gallery.version2

import android.app.Activity
import android.view.ViewGroup
import com.cydelor.base.album.PhotoInfo
import ob.BaseViewHolder

/**
 * An extra cell of the gallery grid (such as the camera cell): its view type, the item that stands
 * for it in the list, the grid position it goes to, and its view holder.
 */
abstract class AbstractTypeItem {
    abstract fun getViewType(): Int
    abstract fun createPhotoInfo(): PhotoInfo?
    abstract fun getPosition(): Int
    abstract fun createViewHolder(ac: Activity, parent: ViewGroup, viewType: Int): BaseViewHolder

    fun position(): Int = getPosition()
    fun photoInfo(): PhotoInfo? = createPhotoInfo()
}
