package com.cydelor.base.album

import android.content.res.Resources
import android.os.Parcelable
import com.melnetor.gallery.version2.AbstractTypeItem
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

/**
 * What a gallery screen shows. [mediaType] picks the tabs of the face-tab layout by bits (1 photo,
 * 16 video, 256 portrait), [tabMode] 273 gives the plain layout a photo and a video tab,
 * [mediaMode] what is loaded (1 photos, 16 videos, 17 both). [extraItems] are extra cells (such
 * as a camera cell) put among the media; they are not kept across a restore.
 */
@Parcelize
data class Property(
    var mediaType: Int = 1,
    var tabMode: Int = 1,
    var mediaMode: Int = 17,
    var defaultTabMode: Int = 0,
    var showRecent: Boolean = true,
    var startWithVideo: Boolean = false,
) : Parcelable {
    @IgnoredOnParcel
    val extraItems: MutableList<AbstractTypeItem> = mutableListOf()

    /** The side of one grid cell: a quarter of the screen width. */
    fun getItemSize(): Int = Resources.getSystem().displayMetrics.widthPixels / 4
}
