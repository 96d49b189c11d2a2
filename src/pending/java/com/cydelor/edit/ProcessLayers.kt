/*
 * Takes layer names from the channel one at a time, waiting for each processLayer callback before
 * receiving the next, so layers run strictly in send order.
 */
package com.cydelor.edit

import com.cydelor.common.utils.Logger2
import kotlin.coroutines.resume
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.suspendCancellableCoroutine

private suspend fun ReceiveChannel<String>.processLayers(activity: CombineEditActivity) {
    for (layerName in this) {
        Logger2.log("CombineEditActivity", "To process layer $layerName.")
        // Wait until the activity reports that this layer has been processed
        suspendCancellableCoroutine<Unit> {
            activity.processLayer(layerName) {
                Logger2.log("CombineEditActivity", "Layer $layerName process done.")
                it.resume(Unit)
            }
        }
    }
    // Reached only once the channel is closed and drained.
    activity.onLayersDone()
}
