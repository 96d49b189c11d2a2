/*
 * Carries a batch of per-photo results, plus one reference image's URL, gender, optional name and
 * optional location list, through a Parcel. writeToParcel emits a count and the nested beans, then
 * the three strings, then a presence flag and a length-prefixed int list. createFromParcel walks
 * the same sequence, so a field added on one side must be added at the same spot on the other.
 */
package com.cydelor.ai.photov2

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class AiPhotoCheckResultV2(
    var aiPhotoCheckBeanList: List<AiPhotoCheckBeanV2>,
    var roopImageUrl: String,
    var gender: String,
    val roopImageName: String?,
    val roopImageLocation: List<Int>?
) : Parcelable{
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The count prefix tells the reader how many nested beans to decode, since each bean
        // writes itself inline with no delimiter.
        out.writeInt(aiPhotoCheckBeanList.size)
        for (i in aiPhotoCheckBeanList) {
            i.writeToParcel(out, flags)
        }
        out.writeString(roopImageUrl)
        out.writeString(gender)
        out.writeString(roopImageName)
        // A 0/1 flag keeps null distinct from an empty list: null writes just 0, while an empty
        // list writes 1 and then size 0.
        if (roopImageLocation == null) {
            out.writeInt(0);
        } else {
            out.writeInt(1);
            out.writeInt(roopImageLocation.size)
            for (i in roopImageLocation) {
                out.writeInt(i)
            }
        }
    }



    companion object CREATOR : Parcelable.Creator<AiPhotoCheckResultV2> {
        override fun createFromParcel(parcel: Parcel): AiPhotoCheckResultV2 {
            val size = parcel.readInt()
            val list = mutableListOf<AiPhotoCheckBeanV2>()
            for (i in 0 until size) {
                list.add(AiPhotoCheckBeanV2.createFromParcel(parcel))

            }
            val roopImageUrl = parcel.readString()!!
            val gender = parcel.readString()!!
            val roopImageName: String? = parcel.readString()

            val hasLocation: Int = parcel.readInt()
            var roopImageLocation: ArrayList<Int>? = null
            if (hasLocation != 0) {
                val locationSize = parcel.readInt()
                roopImageLocation = ArrayList(locationSize)
                for (i in 0 until locationSize) {
                    roopImageLocation.add(parcel.readInt())
                }
            }
            return AiPhotoCheckResultV2(
                list,
                roopImageUrl,
                gender,
                roopImageName,
                roopImageLocation
            )
        }

        override fun newArray(size: Int): Array<AiPhotoCheckResultV2?> {
            return arrayOfNulls(size)
        }
    }
}
