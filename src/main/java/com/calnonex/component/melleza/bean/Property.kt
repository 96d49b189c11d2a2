/*
 * Holds a text layer's style values, makes field-by-field copies, and writes itself to and
 * rebuilds itself from a Parcel. A Parcel is read back by position. So writeToParcel and
 * createFromParcel must keep the same sequence of the fifteen values, or every value after a
 * mismatch lands in the wrong property.
 */
package com.calnonex.component.melleza.bean

import android.os.Parcel
import android.os.Parcelable
import com.calnonex.component.base.component.static_edit.icellview.IProperty

/**
 * The text style of a text layer, as layout.json gives it.
 */
class Property(
    override var text: String = "",
    override var font_size: Float = 0f,
    override var font: String = "",
    override var lineHeight: Float = 0f,
    override var leading: Float = 0f,
    override var tracking: Float = 0f,
    override var font_color: String = "",
    override var stroke_size: Float = 0f,
    override var stroke_color: String = "",
    override var shadow_offset: Float = 0f,
    override var shadow_color: String = "",
    override var opacity: Float = 1f,
    override var typeface: String = "",
    override var gravity: String = "",
    override var style: String = ""
) : IProperty {
    /**
     * Passes every value in constructor order. They are all strings or floats, so the copy shares
     * nothing mutable with the original.
     */
    override fun copy(): IProperty = Property(text, font_size, font, lineHeight, leading, tracking, font_color,
        stroke_size, stroke_color, shadow_offset, shadow_color, opacity, typeface, gravity, style)

    override fun describeContents(): Int = 0

    /**
     * A new field needs adding here and in createFromParcel at the same position.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(text); dest.writeFloat(font_size); dest.writeString(font); dest.writeFloat(lineHeight)
        dest.writeFloat(leading); dest.writeFloat(tracking); dest.writeString(font_color); dest.writeFloat(stroke_size)
        dest.writeString(stroke_color); dest.writeFloat(shadow_offset); dest.writeString(shadow_color)
        dest.writeFloat(opacity); dest.writeString(typeface); dest.writeString(gravity); dest.writeString(style)
    }

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Android's
     * Parcelable contract looks up.
     */
    companion object CREATOR : Parcelable.Creator<Property> {
        /**
         * A null string read back becomes "", keeping the properties non-null. Floats are read in
         * the order they were written.
         */
        override fun createFromParcel(s: Parcel): Property = Property(
            s.readString() ?: "", s.readFloat(), s.readString() ?: "", s.readFloat(), s.readFloat(), s.readFloat(),
            s.readString() ?: "", s.readFloat(), s.readString() ?: "", s.readFloat(), s.readString() ?: "",
            s.readFloat(), s.readString() ?: "", s.readString() ?: "", s.readString() ?: ""
        )

        override fun newArray(size: Int): Array<Property?> = arrayOfNulls(size)
    }
}
