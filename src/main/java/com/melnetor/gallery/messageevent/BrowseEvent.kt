package com.melnetor.gallery.messageevent

import com.cydelor.base.album.PhotoInfo

/** A media item was opened for a closer look. */
class BrowseEvent(val photoInfo: PhotoInfo)
