/*
 * Same countdown as finishTakeEffectForEdit on the shared takeEffectCount, but reaching zero
 * schedules notifyFinishEdit instead of notifyFinishSave.
 */
package com.calnonex.component.melleza.extension

import com.cydelor.common.utils.Logger2
import com.calnonex.component.melleza.MelleZaComponent
import kotlinx.coroutines.launch

fun MelleZaComponent.finishTakeEffectForEditNoIO(layerId: String) {
    --takeEffectCount
    Logger2.log(
        "edit_param",
        "layerId $layerId takeEffectForEdit finish count = $takeEffectCount"
    )
    if (takeEffectCount <= 0) {
        uiScope.launch {
            notifyFinishEdit()
        }
        // Clamps overshoot so a later batch starts counting from zero.
        takeEffectCount = 0
    }
}
