/*
 * Blur view events: config ready, effect start and finish, and save done.
 */
package com.calnonex.component.base.component.blur

interface IBlurCallback {
    fun onConfigReady()
    fun onEffectStart()
    fun onEffectFinish()
    fun onSaveFinish()
}
