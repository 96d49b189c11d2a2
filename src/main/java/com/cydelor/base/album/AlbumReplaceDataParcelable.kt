package com.cydelor.base.album

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * What the gallery hands back when it picks one item for a slot ("key_gallery_rp_data"): the
 * picked file [path], the file the slot shows ([targetPath]) and its edited form ([effectPath]),
 * and the slot [index].
 */
@Parcelize
data class AlbumReplaceDataParcelable(
    val path: String?,
    val targetPath: String?,
    val effectPath: String?,
    val index: Int = 0,
    val isVideo: Boolean = false,
) : Parcelable
