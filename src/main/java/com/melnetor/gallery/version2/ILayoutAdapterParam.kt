package com.melnetor.gallery.version2

import com.bumptech.glide.request.RequestOptions
import kotlinx.coroutines.CoroutineScope

/** What a gallery cell needs from its list. */
interface ILayoutAdapterParam {
    val mEnableShowItemForeground: Boolean
    val mPhotoItemWidth: Int
    val typeTag: String
    val uiScope: CoroutineScope
    fun applyGlideRequestOptions(size: Int): RequestOptions
}
