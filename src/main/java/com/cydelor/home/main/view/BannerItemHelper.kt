/*
 * Extension functions that turn template data into what a banner shows: a cover URL, a video URL,
 * button backgrounds and text colours. Each function reads the template through templateOf and
 * falls back to an empty string or a default colour when data is missing. videoUrl also rewrites
 * the template's otherPreviewUrl in place. The adapter calls coverUrl, backgroundDrawable and
 * buttonColorList on every bind.
 */
package com.cydelor.home.main.view

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.content.res.ColorStateList
import android.util.StateSet
import androidx.core.content.ContextCompat
import com.cydelor.base.bean.BannerItem
import com.cydelor.base.bean.BannerItemData
import com.cydelor.store.extension.model.TemplateGroup
import com.cydelor.store.extension.model.TemplateItem
import com.cydelor.base.engine.ImageEngine
import com.cydelor.common.utils.AppContextHolder
import com.cydelor.common.utils.Logger2
import com.cydelor.home.ColorRes
import com.cydelor.home.DialogResIds
import video.VideoUrlHelper

/**
 * BannerItem 扩展函数：包含解析 cover/video、以及背景和按钮状态色的创建。
 */

fun BannerItem.coverUrl(): String {
    // Without a template the result is "". Otherwise the first non-blank preview wins in the order
    // v2, v1, v3.
    val template = this.templateOf() ?: return ""
    return when {
        // For example, if v2 is blank and v1 is "a.jpg", the result is "a.jpg". v3 is used even
        // when it is blank or null, which gives "".
        !template.v2PreviewUrl.isNullOrBlank() -> template.v2PreviewUrl ?: ""
        !template.v1PreviewUrl.isNullOrBlank() -> template.v1PreviewUrl ?: ""
        else -> template.v3PreviewUrl ?: ""
    }
}

fun BannerItem.videoUrl(): String {
    val template = this.templateOf()
    val otherPreviewUrl = template?.otherPreviewUrl
    // The result is "" when there is no template or it has no otherPreviewUrl.
    if (otherPreviewUrl != null) {
        val videoPath =
            with(AppContextHolder.getApplication()) {
                // This writes the https form back into the template, so later reads of
                // otherPreviewUrl see the upgraded URL.
                if (otherPreviewUrl.startsWith("http://")) {
                    this@videoUrl.templateOf()?.otherPreviewUrl =
                        otherPreviewUrl.replace("http://", "https://")
                }
                "${this@videoUrl.templateOf()?.otherPreviewUrl}${VideoUrlHelper.getUrlSuffix(this)}"
            }
        Logger2.log("BannerItem", "videoPath: $videoPath")
        return videoPath
    }
    return ""
}


/**
 * Each resource becomes a BannerItem with empty string fields, and its data wraps the template. A
 * null resourceList gives an empty list.
 */
fun TemplateGroup.toBannerItems(): List<BannerItem> {
    return this.resourceList?.map { template ->
        BannerItem(
            "", "", "",
            BannerItemData(false, 0, 0, "", null, template),
        )
    } ?: arrayListOf()
}

fun BannerItem.backgroundDrawable(): Drawable {

    val template: TemplateItem? = this.templateOf()
    val bgString: String = template?.extraObject?.color ?: "#FF9E2818"
    // A colour that is missing or fails to parse falls back to the same default.
    val bgColor: Int = try {
        Color.parseColor(bgString)
    } catch (e: Exception) {
        Color.parseColor("#FF9E2818")
    }

    // 按压状态使用的颜色
    val pressColor = ImageEngine.adjustColor(bgColor, 0.5f)

    // Both stops of the gradient use the same colour, which gives a solid fill with rounded
    // corners.
    val defaultDrawable = GradientDrawable().apply {
        setColors(intArrayOf(bgColor, bgColor))
        cornerRadius = AppContextHolder.getApplication().resources
            .getDimension(DialogResIds.bannerButtonCornerRadius)
    }
    val pressedDrawable = GradientDrawable().apply {
        setColors(intArrayOf(pressColor, pressColor))
        cornerRadius = AppContextHolder.getApplication().resources
            .getDimension(DialogResIds.bannerButtonCornerRadius)
    }

    // 根据状态的复合 Drawable
    return StateListDrawable().apply {
        // StateListDrawable uses the first state that matches. WILD_CARD matches every state, so
        // it has to come after pressed, or the pressed look would never show.
        addState(intArrayOf(android.R.attr.state_pressed), pressedDrawable)
        addState(StateSet.WILD_CARD, defaultDrawable)
    }
}

/**
 * The empty state array matches any state, so it must be last. Pressed text takes the app's
 * pressed colour, and all other states are white.
 */
fun buttonColorList(): ColorStateList {
    return ColorStateList(
        arrayOf(
            intArrayOf(android.R.attr.state_pressed),
            intArrayOf()
        ),
        intArrayOf(
            // press 文本颜色
            ContextCompat.getColor(AppContextHolder.getApplication(), ColorRes.pressedTextColor),
            Color.WHITE
        )
    )
}

/**
 * Every other extension here gets the template through this call, and the result can be null.
 */
fun BannerItem.templateOf(): TemplateItem? {
    return this.data.template
}
