/*
 * Defines what a gallery presenter must offer: lifecycle hooks, back handling, intent parsing into
 * a PickResult, selection, photo events and bucket display. It extends IGalleryPortraitFace,
 * answers onPortraitFaceLoading with a no-op, and reports preview mode as off by default.
 */
package com.lanbetec

import android.content.Intent
import android.os.Bundle
import com.melnetor.gallery.GalleryUtil
import com.melnetor.gallery.messageevent.PhotoEvent
import com.melnetor.gallery.version2.IGalleryPortraitFace

interface GalleryPresenterView: IGalleryPortraitFace {

    fun onPause()
    fun onResume()
    fun onBackPressed(): Boolean
    fun isMultiSelectMode(): Boolean
    fun isPreviewMode() = false
    fun parseIntent(intent: Intent?): PickResult
    fun finish()
    fun setResultAndFinish(resultCode: Int, intent: Intent?)
    fun onPhotoEvent(event: PhotoEvent)
    fun onImageSelected(path: String)
    fun onSaveInstanceState(outState: Bundle)
    fun showBuckets(bucketList: List<GalleryUtil.BucketInfo>)
    fun getSelectedPaths(): List<String>

    override fun onPortraitFaceLoading(flag1: Boolean, flag2: Boolean) = Unit
}
