/*
 * Beauty component events: ready, effect start and finish, the saved result with its config, and
 * cancel.
 */
package com.calnonex.component.base.component.beauty

import com.calnonex.component.base.BaseCallback

interface IBeautyCallback : BaseCallback {
    fun conditionReady()
    fun startHandleEffect()
    fun finishHandleEffect()
    fun saveResultListener(config: IBeautyConfig?)
    fun cancelListener()
}
