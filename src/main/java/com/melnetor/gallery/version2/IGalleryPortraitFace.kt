package com.melnetor.gallery.version2

/** Told when the portrait tab starts ([loading]) and ends looking for faces. */
interface IGalleryPortraitFace {
    fun onPortraitFaceLoading(loading: Boolean, useDialog: Boolean)
}
