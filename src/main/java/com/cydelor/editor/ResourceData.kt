/*
 * Parcelable value holding a resource's thumbnail, path, charge flag, name and name background
 * colour, so it can travel inside Intents and Bundles.
 */
package com.cydelor.editor

import android.os.Parcel
import android.os.Parcelable

data class ResourceData(val thumb: String?, val path: String?,
                        val charge: Boolean, val name: String?, val nameBackgroundColor: Int = 0
) : Parcelable {
    /**
     * Fields are read in the same order writeToParcel writes them; changing one order without the
     * other corrupts every field.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readByte() != 0.toByte(),
        parcel.readString(),
        parcel.readInt()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(thumb)
        parcel.writeString(path)
        // The boolean is stored as byte 1 or 0 and read back as true for any nonzero byte.
        parcel.writeByte(if (charge) 1 else 0)
        parcel.writeString(name)
        parcel.writeInt(nameBackgroundColor)
    }

    /** The resource's name, the template id the events report. */
    fun getTemplateId(): String = name ?: ""

    override  fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ResourceData> {
        override fun createFromParcel(parcel: Parcel): ResourceData {
            return ResourceData(parcel)
        }

        override fun newArray(size: Int): Array<ResourceData?> {
            return arrayOfNulls(size)
        }
    }
}
