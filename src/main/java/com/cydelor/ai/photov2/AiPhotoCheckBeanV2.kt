/*
 * Holds one photo's check outcome and flattens it into a Parcel; createFromParcel must read the
 * two strings and two ints in the same order that writeToParcel writes them.
 */
package com.cydelor.ai.photov2

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class AiPhotoCheckBeanV2(
    var orgPath: String,
    var url: String,
    var isSuccess: Boolean,
    var errorCode: Int = 0
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(orgPath)
        out.writeString(url)
        // A Boolean goes out as 1 or 0, and the reader maps any nonzero int back to true.
        out.writeInt(if (isSuccess) 1 else 0)
        out.writeInt(errorCode)
    }

    companion object CREATOR : Parcelable.Creator<AiPhotoCheckBeanV2> {
        override fun createFromParcel(parcel: Parcel): AiPhotoCheckBeanV2 {
            return AiPhotoCheckBeanV2(
                orgPath = parcel.readString()!!,
                url = parcel.readString()!!,
                isSuccess = parcel.readInt() != 0,
                errorCode = parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<AiPhotoCheckBeanV2?> {
            return arrayOfNulls(size)
        }
    }
}
