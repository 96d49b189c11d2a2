/*
 * Sends a layer name and bumps the shared counter; after the last layer it closes the channel so
 * the receiving loop ends, and sets progress to 50.
 */
package com.cydelor.edit

import com.cydelor.common.utils.Logger2
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.SendChannel

/**
 * 发送图层
 */
private suspend fun SendChannel<String>.sendLayer(
    layerName: String,
    counter: Ref.IntRef,
    layers: Array<Int>,
    activity: CombineEditActivity,
) {
    send(layerName)
    Logger2.log("CombineEditActivity", "Layer $layerName send.")
    counter.element++
    if (counter.element >= layers.size) {
        close()
        Logger2.log("CombineEditActivity", "Channel closed.")
        activity.loadingDialog?.setProgress(50)
    }
}
