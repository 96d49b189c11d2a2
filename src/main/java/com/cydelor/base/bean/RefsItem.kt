package com.cydelor.base.bean

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/** A layer a template layer refers to: its id and type. */
@Parcelize
data class RefsItem(
    @SerializedName("id") val id: String? = null,
    @SerializedName("type") val type: String? = null,
) : Parcelable
