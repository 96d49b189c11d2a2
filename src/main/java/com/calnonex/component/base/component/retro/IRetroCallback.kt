/*
 * Retro effect's callback, declaring the same four events as the makeup one.
 */
package com.calnonex.component.base.component.retro

import com.calnonex.component.base.BaseCallback

interface IRetroCallback : BaseCallback {
    fun conditionReady()
    fun startHandleEffect()
    fun finishHandleEffect()
    fun cancelListener()
}
