/*
 * Extends BaseCallback with split-colors notifications for readiness, effect start and finish,
 * save registration and cancel; unlike ISketchCallback, the save config is non-null.
 */
package com.calnonex.component.base.component.splitcolors

import com.calnonex.component.base.BaseCallback

interface ISplitColorsCallback: BaseCallback {
    fun conditionReady()

    /**
     * 开始处理效果
     */
    fun startHandleEffect()

    /**
     * 结束处理效果
     */
    fun finishHandleEffect()

    /**
     * 注册保存监听器
     */
    fun saveResultListener(config: ISplitColorsConfig)

    /**
     * 取消的监听
     */
    fun cancelListener()

}
