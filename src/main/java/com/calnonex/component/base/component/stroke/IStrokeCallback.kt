package com.calnonex.component.base.component.stroke

/**
 * Reports of the outline (stroke) component: a new outline picture is ready (getStrokeResult), the
 * outline was finished or dropped.
 */
interface IStrokeCallback {
    fun onResultReady()

    fun onFinish()

    fun onCancel()
}
