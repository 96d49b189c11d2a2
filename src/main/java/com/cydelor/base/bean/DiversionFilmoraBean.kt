/*
 * Holds remote on/off switches for diversion entries in four places (album, edit, home list,
 * search banner) plus two image paths, and carries them across a Parcel by hand. The companion
 * object is both the Parcel creator and a set of static lookups that read the stored copy again on
 * each call. With nothing stored, every switch reads false and every path reads null.
 */
package com.cydelor.base.bean

import android.os.Parcel
import android.os.Parcelable
import com.cydelor.base.AppConfigCache
import com.google.gson.annotations.SerializedName

/**
 * The remote switches of the diversion to the partner video app: where its entries show and the
 * images they use. The stored copy (AppConfigCache.getFilmoraDiversion) is what the screens ask;
 * with none stored every entry is off.
 */
data class DiversionFilmoraBean(
    @SerializedName("albumOpen") var albumOpen: Boolean = false,
    @SerializedName("editOpen") var editOpen: Boolean = false,
    @SerializedName("homeListOpen") var homeListOpen: Boolean = false,
    @SerializedName("searchBannerOpen") var searchBannerOpen: Boolean = false,
    @SerializedName("homeListImagePath") var homeImage: String? = null,
    @SerializedName("searchListImagePath") var searchImage: String? = null
) : Parcelable {
    override fun describeContents() = 0

    /**
     * Booleans are written as ints, 1 or 0, in declared order. createFromParcel reads them back in
     * that same order, so adding a field means changing both.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (albumOpen) 1 else 0)
        parcel.writeInt(if (editOpen) 1 else 0)
        parcel.writeInt(if (homeListOpen) 1 else 0)
        parcel.writeInt(if (searchBannerOpen) 1 else 0)
        parcel.writeString(homeImage)
        parcel.writeString(searchImage)
    }

    companion object CREATOR : Parcelable.Creator<DiversionFilmoraBean> {
        override fun createFromParcel(parcel: Parcel) = DiversionFilmoraBean(
            parcel.readInt() != 0, parcel.readInt() != 0, parcel.readInt() != 0, parcel.readInt() != 0,
            parcel.readString(), parcel.readString()
        )

        override fun newArray(size: Int): Array<DiversionFilmoraBean?> = arrayOfNulls(size)

        private fun stored() = AppConfigCache.getFilmoraDiversion()

        /**
         * Comparing with == true turns a missing stored copy, which gives null, into false.
         */
        @JvmStatic fun isAlbumOpen() = stored()?.albumOpen == true
        @JvmStatic fun isEditOpen() = stored()?.editOpen == true
        @JvmStatic fun isHomeListOpen() = stored()?.homeListOpen == true
        @JvmStatic fun isSearchBannerOpen() = stored()?.searchBannerOpen == true
        @JvmStatic fun getHomeListImagePath() = stored()?.homeImage
        @JvmStatic fun getSearchListImagePath() = stored()?.searchImage
    }
}
