/*
 * Makeup effect's callback: four argument-free progress events added to BaseCallback.
 */
package com.calnonex.component.base.component.makeup

import com.calnonex.component.base.BaseCallback

interface IMakeupCallback : BaseCallback {
    fun conditionReady()
    fun startHandleEffect()
    fun finishHandleEffect()
    fun cancelListener()
}
