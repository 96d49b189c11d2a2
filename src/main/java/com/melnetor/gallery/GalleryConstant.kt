package com.melnetor.gallery

object GalleryConstant {
    const val REQUEST_GALLERY = 0x101
    const val REQUEST_CAMERA = 0x102
    /**
     * This is hex, so the request code is 101, not 65.
     */
    const val REQUEST_CODE_EDITOR = 0x065

    const val ADAPTER_TYPE_RECENT = "recent"
    const val ADAPTER_TYPE_CONTENT = "content"

    const val KEY_SHOW_AD = "gallery_key_show_ad"
}
