package com.cydelor.base.bean

import com.cydelor.common.utils.AppContextHolder
import com.google.gson.annotations.SerializedName
import java.io.File
import java.io.Serializable

/**
 * One track of the cloud music list. It is kept, once downloaded, in music/<id> of the app's files.
 * isFavorite and isForYou are set by the list itself (favorites, the "For You" group).
 */
data class MusicCateBean(
    @SerializedName("id") var id: String? = null,
    @SerializedName("defaultGroupName") var defaultGroupName: String? = null,
    @SerializedName("description") var description: String? = null,
    @SerializedName("fileName") var fileName: String? = null,
    @SerializedName("iconUrl") var iconUrl: String? = null,
    @SerializedName("packageUrl") var packageUrl: String? = null,
    @SerializedName("packageSize") var packageSize: Long = 0,
    @SerializedName("position") var position: Int = 0,
    // 1 marks a track that must be unlocked (reward ad or subscription) before it is used
    @SerializedName("tipType") var tipType: Int = 0,
    @SerializedName("isFavorite") var isFavorite: Boolean = false,
    @SerializedName("isForYou") var isForYou: Boolean = false
) : Serializable {
    val rootPath: String
        get() = File(AppContextHolder.getContext().filesDir, "music/$id").absolutePath
}
