/*
 * Carries per-template settings that Gson fills from JSON, and passes them between Android
 * components as a Parcelable. writeToParcel writes the fields in a fixed order, and
 * TemplateExtraCreator reads them back in that same order. Adding or moving a field therefore
 * means changing both. resImageNum defaults to 1, and category defaults to the DYNAMIC code, 98.
 */
package com.cydelor.store.extension.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class TemplateExtra(
    @SerializedName("videoRatio") var videoRatio: String?,
    @SerializedName("fileName") var fileName: String?,
    @SerializedName("resImageNum") var resImageNum: Int = 1,
    @SerializedName("category") var category: Int = CategoryType.DYNAMIC.value,
    @SerializedName("resDep") var resDep: List<String>?,
    // Fields of the AI templates.
    @SerializedName("modelId") var modelId: String? = null,
    @SerializedName("mod_id") var mod_id: String? = null,
    @SerializedName("projectId") var projectId: String? = null,
    @SerializedName("templateId") var templateId: String? = null,
    @SerializedName("skinColor") var skinColor: String? = null,
    @SerializedName("gender") var gender: String? = null,
    @SerializedName("color") var color: String? = null,
    @SerializedName("single") var single: Boolean = false,
    @SerializedName("frame") var frame: Boolean = false,
    @SerializedName("ifFace") var ifFace: Boolean? = null
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(videoRatio)
        parcel.writeString(fileName)
        parcel.writeInt(resImageNum)
        parcel.writeInt(category)
        parcel.writeStringList(resDep)
        // Writes the seven nullable AI-template strings in this listed order, and createFromParcel
        // reads them back one by one in the same order.
        listOf(modelId, mod_id, projectId, templateId, skinColor, gender, color).forEach { parcel.writeString(it) }
        // Booleans are stored as ints, 1 for true and 0 for false; reading treats any nonzero
        // value as true.
        parcel.writeInt(if (single) 1 else 0)
        parcel.writeInt(if (frame) 1 else 0)
        // writeValue keeps null apart from false for the three-state ifFace, which the int
        // encoding above cannot do.
        parcel.writeValue(ifFace)
    }

    class TemplateExtraCreator(): Parcelable.Creator<TemplateExtra> {
        override fun createFromParcel(parcel: Parcel): TemplateExtra {
            // The first five fields go through the constructor in write order; Kotlin evaluates
            // arguments left to right, so each read lines up with its write.
            return TemplateExtra(parcel.readString(), parcel.readString(), parcel.readInt(), parcel.readInt(),
                parcel.createStringArrayList()).apply {
                modelId = parcel.readString()
                mod_id = parcel.readString()
                projectId = parcel.readString()
                templateId = parcel.readString()
                skinColor = parcel.readString()
                gender = parcel.readString()
                color = parcel.readString()
                single = parcel.readInt() != 0
                frame = parcel.readInt() != 0
                ifFace = parcel.readValue(Boolean::class.java.classLoader) as Boolean?
            }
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
