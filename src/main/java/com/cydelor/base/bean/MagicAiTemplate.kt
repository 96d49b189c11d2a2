package com.cydelor.base.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * One magic AI portrait style as the style list gives it: its group and names, its cover and
 * detail pictures, the gender and skin tone it was made for (gender 2 and skin 0 mean any) and the
 * style ids a generation draws from.
 */
data class MagicAiTemplate(
    val groupId: String? = null,
    val styleName: String? = null,
    val displayName: String? = null,
    val coverImg: String? = null,
    val detailImg: String? = null,
    var gender: Int = 2,
    var skin: Int = 0,
    val styleIdList: List<String>? = null,
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(groupId)
        dest.writeString(styleName)
        dest.writeString(displayName)
        dest.writeString(coverImg)
        dest.writeString(detailImg)
        dest.writeInt(gender)
        dest.writeInt(skin)
        dest.writeStringList(styleIdList)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<MagicAiTemplate> {
        override fun createFromParcel(source: Parcel): MagicAiTemplate = MagicAiTemplate(
            source.readString(), source.readString(), source.readString(), source.readString(),
            source.readString(), source.readInt(), source.readInt(), source.createStringArrayList(),
        )

        override fun newArray(size: Int): Array<MagicAiTemplate?> = arrayOfNulls(size)
    }
}
