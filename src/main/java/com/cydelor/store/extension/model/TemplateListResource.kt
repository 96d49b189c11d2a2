/*
 * Holds one page of TemplateItems from a list response, with the start value and the haveData
 * flag. The Parcelable code writes the list by hand through TemplateItem's own parcel methods.
 */
package com.cydelor.store.extension.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class TemplateListResource(
    @SerializedName("resourceList")
    var groupList: List<TemplateItem>?,
    @SerializedName("start")
    var start: Int = 10000,
    @SerializedName("haveData")
    var haveData: Boolean = false
) : Parcelable {

    // The list is written as a presence flag, then its size, then each item.
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() != 0) {
            // Every item is read through TemplateItem's Parcel constructor. A null list (flag 0)
            // and an empty list (flag 1, size 0) come back distinct.
            val size = parcel.readInt()
            ArrayList<TemplateItem>(size).apply {
                repeat(size) { add(TemplateItem.createFromParcel(parcel)) }
            }
        } else {
            null
        },
        parcel.readInt(), parcel.readInt() != 0
    )

    /**
     * List equality compares items with TemplateItem.equals, so two pages match when their resIds
     * match in the same order.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TemplateListResource) return false

        if (groupList != other.groupList) return false
        if (start != other.start) return false
        if (haveData != other.haveData) return false

        return true
    }

    override fun hashCode(): Int {
        // The nullable-receiver hashCode gives 0 for a null list.
        var result = groupList.hashCode()
        result = 31 * result + start
        result = 31 * result + if (haveData) 1 else 0
        return result
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Mirrors the Parcel constructor: presence flag, size, items, then start and haveData.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        val pairItems = groupList
        if (pairItems != null) {
            parcel.writeInt(1)
            parcel.writeInt(pairItems.size)
            for (item in pairItems) {
                item.writeToParcel(parcel, 0)
            }
        } else {
            parcel.writeInt(0)
        }
        parcel.writeInt(start)
        parcel.writeInt(if (haveData) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<TemplateListResource> {
        override fun createFromParcel(parcel: Parcel): TemplateListResource {
            return TemplateListResource(parcel)
        }

        override fun newArray(size: Int): Array<TemplateListResource?> {
            return arrayOfNulls(size)
        }
    }
}
