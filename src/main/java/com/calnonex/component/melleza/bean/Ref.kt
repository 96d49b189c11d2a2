/*
 * Holds a layer reference read from layout.json. It makes deep copies and has Parcel support,
 * which writes and reads type, id and the two constraint arrays in one fixed order.
 */
package com.calnonex.component.melleza.bean

import android.os.Parcel
import android.os.Parcelable
import com.calnonex.component.base.component.static_edit.icellview.IRef

/**
 * A reference from one layer to another (a background, a transition ...), as layout.json gives
 * it.
 */
class Ref(
    override var type: String = "",
    override var id: String = "",
    override var ref_content_constraints: FloatArray = FloatArray(0),
    override var content_constraints: FloatArray = FloatArray(0)
) : IRef {
    /**
     * copyOf duplicates both arrays, so changing a copy's constraints leaves the original's
     * untouched.
     */
    override fun copy(): IRef = Ref(type, id, ref_content_constraints.copyOf(), content_constraints.copyOf())

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(type)
        dest.writeString(id)
        dest.writeFloatArray(ref_content_constraints)
        dest.writeFloatArray(content_constraints)
    }

    companion object CREATOR : Parcelable.Creator<Ref> {
        /**
         * A null string or array read from the Parcel becomes an empty one, so the properties stay
         * non-null.
         */
        override fun createFromParcel(source: Parcel): Ref = Ref(
            source.readString() ?: "", source.readString() ?: "",
            source.createFloatArray() ?: FloatArray(0), source.createFloatArray() ?: FloatArray(0)
        )

        override fun newArray(size: Int): Array<Ref?> = arrayOfNulls(size)
    }
}
