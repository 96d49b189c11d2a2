/*
 * Gives empty bodies for every IDynamicTextCallback method, so a subclass overrides only the
 * events it needs; these overrides stay open because Kotlin override members are open by default.
 */
package com.calnonex.component.base.component.text

import android.graphics.Rect

open class SimpleDynamicTextCallback : IDynamicTextCallback {
    override fun onEdit(view: IDynamicTextView) {
    }

    override fun onScale(view: IDynamicTextView) {
    }

    override fun onDelete(view: IDynamicTextView) {
    }

    override fun startHandleEffect() {
    }

    override fun finishHandleEffect() {
    }

    override fun onRectChange(rect: Rect) {
    }

    override fun onTextAreaClick(view: IDynamicTextView) {
    }

    override fun conditionReady() {
    }
}
