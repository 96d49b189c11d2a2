/*
 * Holds a box cell's view and its boxHeight; binding an item leaves the cell unchanged.
 */
package com.melnetor.gallery.viewholder

import android.view.View
import com.cydelor.base.album.PhotoInfo
import ob.BaseViewHolder

class ConstraintBoxViewHolder(val view: View, val boxHeight: Int) : BaseViewHolder(view) {
    override fun onBindViewHolder(photoInfo: PhotoInfo, position: Int) {
    }
}
