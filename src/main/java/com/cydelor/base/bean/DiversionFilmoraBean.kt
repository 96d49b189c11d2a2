package com.cydelor.base.bean

import android.os.Parcel
import android.os.Parcelable

/** The diversion switches the server hands out, kept in the default storage by AppConfigCache. */
class DiversionFilmoraBean() : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {}

    companion object CREATOR : Parcelable.Creator<DiversionFilmoraBean> {
        override fun createFromParcel(source: Parcel): DiversionFilmoraBean = DiversionFilmoraBean()

        override fun newArray(size: Int): Array<DiversionFilmoraBean?> = arrayOfNulls(size)
    }
}
