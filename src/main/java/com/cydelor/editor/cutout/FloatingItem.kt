/*
 * Describes one floating resource: its group, id, charge flag, source type, paths, download state
 * and progress. The secondary constructor reads the fields in the same order that writeToParcel
 * writes them. Enums travel by name. The helpers build FloatSource values either from this item or
 * from local paths.
 */
package com.cydelor.editor.cutout

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.calnonex.component.base.component.static_edit.FloatSource
import com.calnonex.component.base.component.static_edit.SourceType

@Keep
data class FloatingItem(
    var group: String = "None",
    val id: String = "0",
    val charge: Boolean = false,
    val source: SourceType = SourceType.ASSEST,
    var thumbPath: String? = null,
    var resourceUrl: String? = null,
    var resourcePath: String? = null,
    var downloadState: FloatingState = FloatingState.SUCCESS,
    var downloadProgress: Int = 0
) : Parcelable {
    /**
     * Field order must match writeToParcel exactly, or every later field is read from the wrong
     * place.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt() != 0,
        SourceType.valueOf(parcel.readString()!!),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        FloatingState.valueOf(parcel.readString()!!),
        parcel.readInt()
    )

    /**
     * Uses the source argument rather than this item's own source property, along with the item's
     * group and id.
     */
    fun getFloatSource(rootPath: String, source: SourceType): FloatSource {
        return FloatSource(rootPath, "", group, id, source, "below", "above")
    }

    companion object {
        fun createLocalSource(rootPathDir: String, thumbPath: String?, resourcePath: String?): FloatSource {
            // Null paths become empty strings, and group and id are left empty.
            return FloatSource(rootPathDir, "", "", "", SourceType.LOCAL, thumbPath ?: "", resourcePath ?: "")
        }

        @JvmField
        val CREATOR: Parcelable.Creator<FloatingItem> = ItemCreator()
    }

    class ItemCreator : Parcelable.Creator<FloatingItem> {
        override fun createFromParcel(parcel: Parcel): FloatingItem {
            return FloatingItem(parcel)
        }

        override fun newArray(size: Int): Array<FloatingItem?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(group)
        parcel.writeString(id)
        // Written as 1 or 0 to match the readInt() != 0 check on reading.
        parcel.writeInt(if (charge) 1 else 0)
        parcel.writeString(source.name)
        parcel.writeString(thumbPath)
        parcel.writeString(resourceUrl)
        parcel.writeString(resourcePath)
        parcel.writeString(downloadState.name)
        parcel.writeInt(downloadProgress)
    }

    override fun describeContents(): Int {
        return 0
    }
}
