/*
 * Holds the ad types and display interval; `@Keep` stops shrinking from renaming the fields.
 */
package com.cydelor.plutussdk.config

import androidx.annotation.Keep
import java.util.ArrayList

@Keep
data class AdDisplayConfig(
    val adType: ArrayList<String>, // 广告类型
    val displayInterval: Int, // 展示间隔时间
)
