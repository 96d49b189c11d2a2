package com.cydelor.base.bean

import com.google.gson.annotations.SerializedName

/** The AI tools the server lists (the "d" of ToolsResponse): one group each. */
data class AiToolData(
    @SerializedName("aiLabGroupList") val aiLabGroupList: List<AiTool> = emptyList()
)

/** One AI tool: a template group shown as a single tool entry. */
data class AiTool(
    @SerializedName("groupId") val groupId: Int = 0,
    @SerializedName("groupName") val groupName: String? = null,
    @SerializedName("showName") val showName: String? = null,
    @SerializedName("groupType") val groupType: Int = 0,
    @SerializedName("shopImgUrl") val shopImgUrl: String? = null,
    @SerializedName("smallImgUrl") val smallImgUrl: String? = null,
    @SerializedName("videoPreviewUrl") val videoPreviewUrl: String? = null
)
