/*
 * Parcelable reference with a type, an id and two float-array constraint sets. Its fields are
 * vals, yet the array contents stay mutable.
 */
package com.calnonex.component.base.component.static_edit.icellview

import android.os.Parcelable

interface IRef : Parcelable {
    val type: String
    val id: String
    val ref_content_constraints: FloatArray
    val content_constraints: FloatArray
    fun copy(): IRef
}
