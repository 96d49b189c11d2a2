/*
 * Carries a resource path and type that Gson can read by JSON name and that can be passed between
 * Android components as a Parcelable.
 */
package com.cydelor.base.other

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class ResBean(
    @SerializedName("path")
    val path: String?,
    @SerializedName("type")
    val type: String?,
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(path)
        dest.writeString(type)
    }

    override fun describeContents(): Int {
        return 0
    }

    class ResBeanCreator : Parcelable.Creator<ResBean> {
        override fun createFromParcel(source: Parcel) = with(source) {
            // Reads in the order writeToParcel writes, path then type; changing one order means
            // changing the other too.
            ResBean(readString(), readString())
        }

        override fun newArray(size: Int): Array<ResBean?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR = ResBeanCreator()
    }
}
