@file:JvmName("ToolsResponseKt")

package com.cydelor.base.bean

import com.cydelor.store.extension.model.TemplateExtra
import com.cydelor.store.extension.model.TemplateItem

/**
 * A null extraObject yields false rather than throwing.
 */
fun TemplateItem.isAiTool(): Boolean {
    return extraObject?.category == 1401
}

fun AiTool.transform(): TemplateItem {
    return TemplateItem(
        id = groupId,
        resId = groupId,
        resShowName = showName,
        v1PreviewUrl = shopImgUrl,
        v2PreviewUrl = smallImgUrl,
        videoPreviewUrl = videoPreviewUrl,
        chargeLevel = "1",
        supportHighVersion = 0x1869f,
        packageUrl = "",
        resTypeId = 0,
        priority = 0,
        extra = "",
        extraObject = TemplateExtra("4:3", null, 0, groupType, null),
        localPath = "",
        listType = 1,
        groupName = groupName
    )
}
