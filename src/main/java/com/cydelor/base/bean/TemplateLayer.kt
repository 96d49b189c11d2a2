package com.cydelor.base.bean

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.parcelize.Parcelize
import com.calnonex.component.base.component.static_edit.ActionType

/**
 * Parcelize writes only constructor properties, so actionType is lost across parceling.
 */
@Parcelize
data class TemplateLayer(
    @SerializedName("refs") val refs: List<RefsItem>? = null,
    @SerializedName("id") val id: String,
    @SerializedName("type") val type: String,
    @SerializedName("actions") val actions: List<ActionsItem>? = null,
) : Parcelable {
    // Only replaced by an action type whose value is lower than the current one
    var actionType: ActionType? = null
        set(value) {
            // Assigning null once a type is held throws at the assertion.
            if (actionType == null || actionType!!.value > value!!.value) {
                field = value
            }
        }
}
