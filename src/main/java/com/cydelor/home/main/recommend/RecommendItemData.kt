/*
 * A Gson-mapped, Parcelable card model, plus extension properties that derive what the card shows
 * from its fields and template. The cover and video URLs come from the template and become an
 * empty string when it is absent. The name is capped at 20 characters. colorStateList builds a
 * pressed/normal tint from one color.
 */
package com.cydelor.home.main.recommend

import android.content.res.ColorStateList
import android.os.Parcelable
import android.text.TextUtils
import com.google.gson.annotations.SerializedName
import com.cydelor.store.extension.model.TemplateItem
import com.cydelor.base.engine.adjustAlpha
import com.cydelor.common.utils.AppContextHolder
import com.cydelor.common.utils.Logger
import kotlinx.parcelize.Parcelize
import video.VideoUrlHelper

@Parcelize
data class RecommendItemData(
    @SerializedName("id") var id: Int = 0,
    @SerializedName("text") val text: String? = null,
    @SerializedName("color") val color: String? = null,
    var template: TemplateItem? = null,
) : Parcelable

val RecommendItemData.cover: String
    get() = template?.iconUrl ?: ""

/**
 * For example, a 25-character text gives its first 20 characters plus "…". Text of 20 characters
 * or fewer, or null text, is returned as is or as "".
 */
val RecommendItemData.name: String
    get() =
        if (!TextUtils.isEmpty(text) && text!!.length > 20) {
            text.substring(0, 20) + "…"
        } else {
            text.orEmpty()
        }

val RecommendItemData.videoUrl: String
    get() {
        val videoPreviewUrl = template?.videoPreviewUrl ?: return ""
        val application = AppContextHolder.getApplication()
        if (videoPreviewUrl.startsWith("http://")) {
            template?.videoPreviewUrl = videoPreviewUrl.replace("http://", "https://")
        }
        return (template?.videoPreviewUrl + VideoUrlHelper.getUrlSuffix(application)).apply {
            Logger.d("RecommendItemData", "videoPath: $this")
        }
    }

// Pressed state uses the color at half alpha.
fun colorStateList(color: Int): ColorStateList {
    val colors = intArrayOf(adjustAlpha(color, 0.5f), color)
    // ColorStateList uses the first matching state set, and an empty set matches any state, so the
    // pressed entry must come first.
    val states = arrayOf(
        intArrayOf(android.R.attr.state_pressed),
        intArrayOf()
    )
    return ColorStateList(states, colors)
}
