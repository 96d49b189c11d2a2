/*
 * Holds a resource path and type that Gson fills from JSON, and passes them between Android
 * components as a Parcelable. writeToParcel and ResBeanCreator must handle the fields in the same
 * order: path first, then type.
 */
package com.cydelor.store.extension.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ResBean(
    @SerializedName("path") var path: String?,
    @SerializedName("type") var type: String?
): Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(path)
        dest.writeString(type)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ResBean> = ResBeanCreator()
    }

    class ResBeanCreator: Parcelable.Creator<ResBean> {
        override fun createFromParcel(source: Parcel) = ResBean(source.readString(), source.readString())
        override fun newArray(size: Int) =  arrayOfNulls<ResBean>(size)

    }
}
