/*
 * Holds a list of template groups with a start value and a haveData flag, read from JSON by Gson
 * and passed between Android components as a Parcelable. writeToParcel and CREATOR must keep the
 * same field order: a presence flag, the group count, each group, start, then haveData as an int.
 */
package com.cydelor.store.extension.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class TemplateResource(
        @SerializedName("groupList") var groupList: MutableList<TemplateGroup>?,
        @SerializedName("start") var start: Int = 10000,
        @SerializedName("haveData") var haveData: Boolean = false
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, i: Int) {
        // A leading 1 or 0 marks the list as present or null, so a null list and an empty list
        // come back as different values.
        if (groupList != null) {
            parcel.writeInt(1)
            val size = groupList!!.size
            parcel.writeInt(size)

            for (group in groupList!!) {
                group.writeToParcel(parcel, 0)
            }
        } else {
            parcel.writeInt(0)
        }

        parcel.writeInt(start)
        parcel.writeInt(if (haveData) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TemplateResource> = object : Parcelable.Creator<TemplateResource> {
            override fun createFromParcel(source: Parcel): TemplateResource {

                var groupList: MutableList<TemplateGroup>? = null
                if (source.readInt() != 0) {
                    val size = source.readInt()
                    // Reads exactly size groups in sequence, relying on TemplateGroup's
                    // writeToParcel and CREATOR to consume matching data.
                    groupList = MutableList(size) { TemplateGroup.CREATOR.createFromParcel(source) as TemplateGroup }
                }
                val start = source.readInt()
                val haveData = source.readInt() != 0

                return TemplateResource(groupList, start, haveData)
            }

            override fun newArray(size: Int): Array<TemplateResource?> = arrayOfNulls(size)
        }
    }
}
