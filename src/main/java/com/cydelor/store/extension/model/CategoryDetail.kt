/*
 * The Parcelable form of a template's detail list as Gson reads it from the server's JSON. Only
 * each detail's detailType goes into the parcel. The list size is written first, or -1 for a null
 * list, then one int per detail, and createFromParcel reads them back in the same order.
 */
package com.cydelor.store.extension.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/** What a template is made of, e.g. detailType 25 or 26 for an AIGC layer. */
@Keep
data class CategoryDetail(
    @SerializedName("detailList") var detailList: List<Detail>? = null
) : Parcelable {
    @Keep
    data class Detail(@SerializedName("detailType") var detailType: Int = 0)

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        val list = detailList
        // Writing -1 keeps a null list apart from an empty one, which writes 0.
        parcel.writeInt(list?.size ?: -1)
        list?.forEach { parcel.writeInt(it.detailType) }
    }

    companion object CREATOR : Parcelable.Creator<CategoryDetail> {
        override fun createFromParcel(parcel: Parcel): CategoryDetail {
            val size = parcel.readInt()
            // For example, details of types 25 and 26 write 2, 25, 26, which read back as two
            // Details with those types.
            return CategoryDetail(if (size < 0) null else List(size) { Detail(parcel.readInt()) })
        }

        override fun newArray(size: Int): Array<CategoryDetail?> = arrayOfNulls(size)
    }
}
