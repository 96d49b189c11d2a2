/*
 * Runs loadVideoThumb, then on the main thread sets the loading dialog progress to 0 and reshows
 * the current type.
 */
package com.cydelor.edit

import com.cydelor.base.bean.StaticElement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun StaticElement.loadThumbAndUpdateElement(activity: CombineEditActivity) {
    loadVideoThumb(activity)
    withContext(Dispatchers.Main.immediate) {
        activity.loadingDialog?.setProgress(0)
        activity.setTypeVisible(activity.currentType, true)
    }
}
