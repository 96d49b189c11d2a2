@file:JvmName("ToolsResponseKt")

package com.cydelor.base.bean

/**
 * A null extraObject yields false rather than throwing.
 */
fun TemplateItem.isAiTool(): Boolean {
    return extraObject?.category == 1401
}

fun AiTool.transform(): TemplateItem {
    // Arguments are positional, so reordering TemplateItem's constructor silently shifts these
    // values.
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
            "4:3", null, 0, null, groupType, null, null, null, null, null,
            null, null, null, null, null, null, false, null, null, null
        ),
        null,
        "",
        1,
        0,
        null,
        0,
        "",
        groupName
    )
}
