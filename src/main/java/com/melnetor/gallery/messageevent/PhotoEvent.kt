package com.melnetor.gallery.messageevent

import android.net.Uri
import com.cydelor.base.album.PhotoInfo

/**
 * A media item was tapped (or just taken with the camera, [isFromCamera]). [tag] names the list it
 * came from ("recent" or "content").
 */
class PhotoEvent(val photoInfo: PhotoInfo, val isFromCamera: Boolean, val tag: String?) {
    constructor(photoInfo: PhotoInfo) : this(photoInfo, false, null)
    constructor(photoInfo: PhotoInfo, isFromCamera: Boolean) : this(photoInfo, isFromCamera, null)
    constructor(photoInfo: PhotoInfo, tag: String?) : this(photoInfo, false, tag)

    val uri: Uri?
        get() = photoInfo.uri
}
