/*
 * Carries four graffiti values across Android parcels as three floats and one non-null path
 * string.
 */
package com.cydelor.base.bean

import android.os.Parcel
import android.os.Parcelable

data class GraffitiInfo(val graffitDistance: Float, val graffitHeight: Float, val graffitPath: String, val graffitWidth: Float) : Parcelable {
    companion object CREATOR : Parcelable.Creator<GraffitiInfo> {
        override fun createFromParcel(parcel: Parcel): GraffitiInfo {
            // Reads in the exact order writeToParcel writes (distance, height, path, width);
            // because graffitPath is non-null when written, the !! on readString holds for parcels
            // made by this class.
            return GraffitiInfo(
                parcel.readFloat(),
                parcel.readFloat(),
                parcel.readString()!!,
                parcel.readFloat()
            )
        }

        override fun newArray(size: Int): Array<GraffitiInfo?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeFloat(graffitDistance)
        parcel.writeFloat(graffitHeight)
        parcel.writeString(graffitPath)
        parcel.writeFloat(graffitWidth)
    }
}
