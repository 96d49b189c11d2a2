/*
 * Extends BaseCallback with sketch notifications for readiness, effect start and finish, save
 * registration with a nullable ISketchConfig, and cancel.
 */
package com.calnonex.component.base.component.sketch

import com.calnonex.component.base.BaseCallback

interface ISketchCallback : BaseCallback {
    /**
     * 条件满足的情况
     */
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
    fun saveResultListener(config: ISketchConfig?)

    /**
     * 取消的监听
     */
    fun cancelListener()
}
