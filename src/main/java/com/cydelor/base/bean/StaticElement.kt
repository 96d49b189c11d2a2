package com.cydelor.base.bean

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import com.calnonex.component.base.component.static_edit.IStaticElement
import com.calnonex.component.base.component.static_edit.icellview.ILayer

/**
 * One media slot of a template as the user filled it: the picked photo or video (src), the
 * prepared copy that the template uses (target), the copy with the slot's filter or crop applied
 * (effect), and for a video the clip start, length and thumbnail.
 */
class StaticElement(
    override var layerId: String = "",
    var rootPath: String? = null,
    override var localImageSrcPath: String? = null,
    override var localImageTargetPath: String? = null,
    var localImageEffectPath: String? = null,
    var localVideoThumbPath: String? = null,
    override var engineImgPath: String? = null,
    var filterPath: String? = null,
    var filterName: String? = null,
    var intensityMap: HashMap<String, Float> = hashMapOf(),
    var clipStart: Long = 0L,
    var duration: Long = 0L,
    var videoCropPadding: Int = 0
) : IStaticElement, Parcelable {

    /** The outline picture made for the slot, when one was; not parcelled. */
    override var strokeImgPath: String? = null

    /** A bitmap of the slot held while it is edited; not parcelled. */
    var bitmap: Bitmap? = null

    /** The filter path, kept under the name that the filter list reads. */
    val filter: String?
        get() = filterPath

    override val layer: ILayer
        get() = ElementLayer(layerId)

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(layerId)
        dest.writeString(rootPath)
        dest.writeString(localImageSrcPath)
        dest.writeString(localImageTargetPath)
        dest.writeString(localImageEffectPath)
        dest.writeString(localVideoThumbPath)
        dest.writeString(engineImgPath)
        dest.writeString(filterPath)
        dest.writeString(filterName)
        dest.writeSerializable(intensityMap)
        dest.writeLong(clipStart)
        dest.writeLong(duration)
        dest.writeInt(videoCropPadding)
    }

    private class ElementLayer(private val id: String) : ILayer {
        override fun getId(): String = id
        override fun getType(): String = "image"
    }

    companion object CREATOR : Parcelable.Creator<StaticElement> {
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        override fun createFromParcel(source: Parcel): StaticElement = StaticElement(
            source.readString() ?: "", source.readString(), source.readString(), source.readString(),
            source.readString(), source.readString(), source.readString(), source.readString(),
            source.readString(), (source.readSerializable() as? HashMap<String, Float>) ?: hashMapOf(),
            source.readLong(), source.readLong(), source.readInt()
        )

        override fun newArray(size: Int): Array<StaticElement?> = arrayOfNulls(size)
    }
}
