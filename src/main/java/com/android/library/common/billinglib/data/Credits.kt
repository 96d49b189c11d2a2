/*
 * Holds a credit balance and a free flag as a Parcelable, so it can be written to a Parcel and
 * read back.
 */
package com.android.library.common.billinglib.data

import android.os.Parcel
import android.os.Parcelable

data class Credits(
    var currentCredits: Int,  // 当前余灵石
    var free: Boolean,
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Credits?> = object : Parcelable.Creator<Credits?> {
            override fun createFromParcel(`in`: Parcel): Credits {
                // Reads fields in the same order that writeToParcel writes them: the balance
                // first, then the flag stored as an int, where any nonzero value reads back as
                // true.
                return Credits(`in`.readInt(), `in`.readInt() != 0)
            }

            override fun newArray(size: Int): Array<Credits?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(currentCredits)
        out.writeInt(if (free) 1 else 0)
    }
}
