/*
 * Neon effect's callback, declaring the same four events as IMakeupCallback.
 */
package com.calnonex.component.base.component.neon

import com.calnonex.component.base.BaseCallback

interface INeonCallback : BaseCallback {
    fun conditionReady()
    fun startHandleEffect()
    fun finishHandleEffect()
    fun cancelListener()
}
