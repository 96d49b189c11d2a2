package com.cydelor.base.bean

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/** An action of a template layer: its type (an ActionType's value). */
@Parcelize
data class ActionsItem(
    @SerializedName("type") val type: String? = null,
) : Parcelable
