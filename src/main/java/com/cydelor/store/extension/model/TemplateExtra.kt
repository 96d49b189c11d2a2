package com.cydelor.store.extension.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Gson leaves ints at 0 when the JSON omits them, so these defaults are ignored.
 */
@Keep
data class TemplateExtra(
    @SerializedName("videoRatio") var videoRatio: String?,
    @SerializedName("fileName") var fileName: String?,
    @SerializedName("resImageNum") var resImageNum: Int = 1,
    @SerializedName("category") var category: Int = CategoryType.DYNAMIC.value,
    @SerializedName("resDep") var resDep: List<String>?
) : Parcelable {

    /** Theme colour of the template's banner button, e.g. "#FF9E2818". */
    @SerializedName("color")
    var color: String? = null

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Fields are written in the order createFromParcel passes them to the constructor. Reordering
     * either side scrambles the read.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(videoRatio)
        parcel.writeString(fileName)
        parcel.writeInt(resImageNum)
        parcel.writeInt(category)
        parcel.writeStringList(resDep)
        parcel.writeString(color)
    }

    class TemplateExtraCreator(): Parcelable.Creator<TemplateExtra> {
        override fun createFromParcel(parcel: Parcel): TemplateExtra {
            // A null resDep written by writeStringList comes back as null here.
            return TemplateExtra(parcel.readString(), parcel.readString(), parcel.readInt(), parcel.readInt(),
                parcel.createStringArrayList()).also { it.color = parcel.readString() }
        }

        override fun newArray(size: Int): Array<TemplateExtra?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TemplateExtra> = TemplateExtraCreator()
    }
}
