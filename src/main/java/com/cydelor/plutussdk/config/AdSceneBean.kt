package com.cydelor.plutussdk.config

import androidx.annotation.Keep

/** A scene (a place in the app that shows ads) and the slot that serves it; status 1 is open. */
@Keep
data class AdSceneBean(val sceneId: String, val adSlotId: Int, val status: Int)
