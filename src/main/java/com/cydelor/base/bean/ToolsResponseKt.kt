/*
 * Connects AI tools to the template list. An item counts as a tool when its extra category
 * matches, and an AiTool converts into a TemplateItem.
 */
@file:JvmName("ToolsResponseKt")

package com.cydelor.base.bean

import com.cydelor.store.extension.model.TemplateExtra
import com.cydelor.store.extension.model.TemplateItem

/**
 * Returns false when extraObject is null, because the safe call yields null.
 */
fun TemplateItem.isAiTool(): Boolean {
    return extraObject?.category == 1401
}

/**
 * Reuses groupId for the first two positional fields and sets a 4:3 extra ratio with listType 1.
 */
fun AiTool.transform(): TemplateItem {
    return TemplateItem(
        groupId,
        groupId,
        0L,
        showName,
        0,
        0,
        shopImgUrl,
        smallImgUrl,
        null,
        null,
        videoPreviewUrl,
        0,
        0,
        "1",
        0x1869f,
        0,
        "",
        0,
        0,
        0,
        "",
        TemplateExtra(
            "4:3", null, 0, groupType, null
        ),
        "",
        listType = 1,
        groupName = groupName
    )
}
