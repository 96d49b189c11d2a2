/*
 * Counts down one finished edit effect for a layer; the last one, or any extra call, schedules
 * notifyFinishSave on uiScope.
 */
package com.calnonex.component.melleza.extension

import com.cydelor.common.utils.Logger2
import com.calnonex.component.melleza.MelleZaComponent
import kotlinx.coroutines.launch

fun MelleZaComponent.finishTakeEffectForEdit(layerId: String) {
    --takeEffectCount
    Logger2.log(
        "edit_param",
        "layerId $layerId takeEffectForEdit finish count = $takeEffectCount"
    )
    if (takeEffectCount <= 0) {
        uiScope.launch {
            notifyFinishSave()
        }
        // Resets overshoot, so a count of -1 becomes 0.
        takeEffectCount = 0
    }
}
