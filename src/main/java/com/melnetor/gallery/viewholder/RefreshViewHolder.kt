/*
 * Holds the grid's refresh row, which uses no item data, so binding does nothing. Its attach-state
 * listener acts only on the first detach of refreshLayout, when it unregisters itself.
 */
package com.melnetor.gallery.viewholder

import android.view.View
import com.cydelor.base.album.PhotoInfo
import ob.BaseViewHolder
import databinding.RefreshBinding

class RefreshViewHolder(val binding: RefreshBinding) : BaseViewHolder(binding.root) {

    init {
        binding.refreshLayout.addOnAttachStateChangeListener(object: View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
            }

            override fun onViewDetachedFromWindow(v: View) {
                binding.refreshLayout.removeOnAttachStateChangeListener(this)
            }
        })
    }

    override fun onBindViewHolder(photoInfo: PhotoInfo, position: Int) {
    }

}
