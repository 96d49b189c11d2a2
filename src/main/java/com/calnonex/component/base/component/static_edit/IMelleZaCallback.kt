/*
 * Extends BaseCallback with editing notifications: effect start and finish, readiness, and events
 * that name cells by tag, such as deletion, taps, empty-cell taps and a two-tag layer swap.
 */
package com.calnonex.component.base.component.static_edit

import com.calnonex.component.base.BaseCallback

interface IMelleZaCallback : BaseCallback {
    /**
     * 开始处理效果
     */
    fun startHandleEffect()

    /**
     * 结束处理效果
     */
    fun finishHandleEffect()

    fun deleteCellImg(tag: String?)

    /**
     * 点击可编辑图层
     */
    fun editAbleMediaLayerClicked(tag: String?)

    /**
     * 点击空白单元格
     */
    fun clickEmptyCellToAddImg(tag: String?)

    /**
     * 交换图层后的回调
     */

    fun finisSwapLayers(tag1: String, tag2: String)

    fun conditionReady()

}
