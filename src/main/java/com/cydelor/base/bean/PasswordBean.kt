/*
 * Carries one nullable email across Android parcels: writeToParcel writes only that string, and
 * CREATOR reads it back.
 */
package com.cydelor.base.bean

import android.os.Parcel
import android.os.Parcelable

/** The payload of a find-password answer: the account's email. */
data class PasswordBean(
    var email: String? = null,
) : Parcelable {

    companion object CREATOR : Parcelable.Creator<PasswordBean> {
        /**
         * Reads the single string writeToParcel wrote; a null email comes back null.
         */
        override fun createFromParcel(parcel: Parcel): PasswordBean = PasswordBean(parcel.readString())

        override fun newArray(size: Int): Array<PasswordBean?> = arrayOfNulls(size)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(email)
    }
}
