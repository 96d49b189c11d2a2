/*
 * Parcelable group of floating items. It writes the group name, then the item count, then each
 * item in list order. CREATOR reads them back in that same order.
 */
package com.cydelor.editor.cutout

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class FloatingGroup(
    val groupName: String,
    val list: List<FloatingItem>
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(groupName)
        // The count is written first so createFromParcel knows how many items to read.
        writeInt(list.size)
        list.forEach {
            it.writeToParcel(parcel, 0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FloatingGroup> = object : Parcelable.Creator<FloatingGroup> {
            override fun createFromParcel(parcel: Parcel): FloatingGroup  = with(parcel) {
                val groupName = readString()!!
                val size = readInt()
                // The list is pre-sized to the stored count and filled by reading one item per
                // slot.
                val list = ArrayList<FloatingItem>(size).apply {
                    repeat(size) {
                        add(FloatingItem.CREATOR.createFromParcel(parcel))
                    }
                }
                FloatingGroup(groupName, list)
            }

            override fun newArray(size: Int): Array<FloatingGroup?> {
                return arrayOfNulls(size)
            }
        }
    }
}
