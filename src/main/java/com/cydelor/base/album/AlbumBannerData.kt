package com.cydelor.base.album

import android.os.Parcelable
import com.cydelor.store.extension.model.TemplateItem
import kotlinx.parcelize.Parcelize

/**
 * What a gallery banner hands to the picker: the template to make and how to combine the photos.
 */
@Parcelize
data class AlbumBannerData(
    val template: TemplateItem,
    val combineType: Int,
    val aiType: String,
    val secondDestinationUrl: String?,
) : Parcelable
