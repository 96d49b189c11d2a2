/*
 * Implemented by the screen stored in GalleryCallback.callback. For example, PhotoFolderAdapter
 * calls onPhotoFolderClick on a tap, and portrait face loading arrives through the inherited
 * IGalleryPortraitFace.
 */
package com.melnetor.gallery.callback

import com.melnetor.gallery.GalleryUtil
import com.melnetor.gallery.messageevent.BrowseEvent
import com.melnetor.gallery.messageevent.EnsureDataValidEvent
import com.melnetor.gallery.messageevent.PhotoEvent
import com.melnetor.gallery.messageevent.TabInfoEvent
import com.melnetor.gallery.messageevent.ToCameraEvent
import com.melnetor.gallery.version2.IGalleryPortraitFace

/** What the gallery's views report to the screen in front (GalleryCallback.callback). */
interface Callback : IGalleryPortraitFace {
    fun onPhotoEvent(event: PhotoEvent)
    fun onPhotoFolderClick(bucketInfo: GalleryUtil.BucketInfo)
    fun onFolderAttach(isShowFolder: Boolean)
    fun onTabPageShowEvent(event: TabInfoEvent)
    fun onToCameraEvent(event: ToCameraEvent)
    fun onEnsureDataValidEvent(event: EnsureDataValidEvent)
    /**
     * The only member with a default body, so implementers may ignore browse events.
     */
    fun onBrowseEvent(event: BrowseEvent) {}
}
