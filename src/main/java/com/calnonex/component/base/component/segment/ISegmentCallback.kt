package com.calnonex.component.base.component.segment

/**
 * Reports of the segment component and its manual edit view.
 */
interface ISegmentCallback {
    fun conditionReady()
    fun startHandleEffect()
    fun finishHandleEffect()
    fun actionUp()
    fun updateEditRecord()
    fun saveEditResult()
    fun cancelEdit()
}
