/*
 * Parcelable Gson model for one page of template groups, in which groupList may be null.
 */
package com.cydelor.base.bean

import android.os.Parcelable
import com.cydelor.store.extension.model.TemplateGroup

import com.google.gson.annotations.SerializedName

import kotlinx.parcelize.Parcelize

/**
 * Kotlin callers that omit start and haveData get 10000 and false.
 */
@Parcelize
data class TemplateResource(
    @SerializedName("groupList")
    var groupList: List<TemplateGroup>?,
    @SerializedName("start")
    var start: Int = 10000,
    @SerializedName("haveData")
    var haveData: Boolean = false,
) : Parcelable
