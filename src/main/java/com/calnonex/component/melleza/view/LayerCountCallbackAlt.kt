/*
 * Same counting callback as LayerCountCallback; applyLayerPaths passes one to each view update.
 */
package com.calnonex.component.melleza.view

import kotlin.jvm.internal.Ref

/**
 * 每调用一次计数加一，计数达到names的数量时回调onDone
 */
internal class LayerCountCallbackAlt(
    private val count: Ref.IntRef,
    private val names: List<String>,
    private val onDone: Function0<Unit>?
) : Function0<Unit> {
    override fun invoke() {
        // The ref is not reset here, so it should start at zero for names.size calls to reach the
        // target.
        count.element++
        if (count.element == names.size) {
            onDone?.invoke()
        }
    }
}
