/*
 * Extends BaseCallback with effect-run events, a face rectangle as a FloatArray and touch actions
 * as an Int.
 */
package com.calnonex.component.base.component.multiexp

import com.calnonex.component.base.BaseCallback

interface IMultiExpCallback : BaseCallback {
    fun startHandleEffect()
    fun conditionReady()
    fun finishHandleEffect()
    fun cancelListener()
    fun onGetFaceRect(rect: FloatArray)
    fun onTouch(action: Int)
}
