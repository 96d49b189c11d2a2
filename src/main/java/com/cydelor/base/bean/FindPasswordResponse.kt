/*
 * Holds a server response whose payload is a PasswordBean, filled by Gson from the short keys "c",
 * "m" and "d" and passed between components as a Parcelable. The parcel reader must follow the
 * writer's order: code, message, a 0 or 1 presence flag, then the nested bean only when the flag
 * is 1.
 */
package com.cydelor.base.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class FindPasswordResponse(
    @SerializedName("c")
    override var code: Int,
    @SerializedName("m")
    override var message: String?,
    @SerializedName("d")
    var data: PasswordBean?
) : Response(), Parcelable {

    companion object CREATOR : Parcelable.Creator<FindPasswordResponse> {
        override fun createFromParcel(parcel: Parcel): FindPasswordResponse {
            return FindPasswordResponse(
                parcel.readInt(),
                parcel.readString(),
                if (parcel.readInt() == 0){
                    null
                }else{
                    PasswordBean.CREATOR.createFromParcel(parcel)
                }
            )
        }

        override fun newArray(size: Int): Array<FindPasswordResponse?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(code)
        parcel.writeString(message)
        // The flag lets createFromParcel tell a null payload from a present one; without it the
        // reader would try to decode a bean that was never written.
        if (data == null){
            parcel.writeInt(0)
        }else{
            parcel.writeInt(1)
            data!!.writeToParcel(parcel, flags)
        }
    }
}
