/*
 * Runs compressLocalImageTarget, then resets the loading dialog progress and reshows the current
 * type on the main thread.
 */
package com.cydelor.edit

import com.cydelor.base.bean.StaticElement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun StaticElement.compressAndUpdateElement(activity: CombineEditActivity) {
    compressLocalImageTarget(activity)
    // Main.immediate skips the re-dispatch when the caller is already on the main thread.
    withContext(Dispatchers.Main.immediate) {
        activity.loadingDialog?.setProgress(0)
        activity.setTypeVisible(activity.currentType, true)
    }
}
