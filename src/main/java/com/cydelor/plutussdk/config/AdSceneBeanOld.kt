package com.cydelor.plutussdk.config

import androidx.annotation.Keep

/** A scene as the ad config server writes it. */
@Keep
data class AdSceneBeanOld(val sceneId: String, val adSlotId: Int, val status: Int)
