/*
 * Holds a server-side verification strategy, a token and a model number, that can travel both by
 * Java serialization and as a Parcelable.
 */
package com.android.library.common.billinglib.data

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

/**
 * 服务端校验 策略
 */
data class IapGradeStrategy(
    var token: String? = "",
    var model: Int = 1
) : Serializable, Parcelable {

    /**
     * Computed once on first access: a null or empty token, or a model of 0 or less, gives false.
     * Later changes to token or model do not update it.
     */
    @delegate:Transient
    val isValid: Boolean by lazy {
        (token?.length ?: 0 > 0) && model > 0
    }

    /**
     * Java serialization calls this after reading; it builds a new instance so the transient lazy
     * delegate is recreated.
     */
    private fun readResolve(): Any = IapGradeStrategy(token, model)

    override fun toString(): String {
        return "{token:$token,model:$model"
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(token)
        dest.writeInt(model)
    }

    companion object CREATOR : Parcelable.Creator<IapGradeStrategy> {
        override fun newArray(size: Int): Array<IapGradeStrategy?> = arrayOfNulls(size)

        override fun createFromParcel(parcel: Parcel): IapGradeStrategy {
            // Reads token then model in write order; a null token stays null.
            return IapGradeStrategy(parcel.readString(), parcel.readInt())
        }

    }
}
