/*
 * Counts down a shared IntRef on each (path, errorMsg) call and invokes onFinished, if one is set,
 * when the count reaches zero.
 */
package com.calnonex.component.melleza

import com.cydelor.common.utils.Logger2
import kotlin.jvm.internal.Ref

internal class InitFontTypeCallback3(
    private val count: Ref.IntRef,
    private val onFinished: (() -> Unit)?
) : (String, String) -> Unit {
    override fun invoke(p1: String, p2: String) {
        onAsyncFinished(p1, p2)
    }

    private fun onAsyncFinished(path: String, errorMsg: String) {
        // With a count of 2, the second call reaches zero and runs onFinished.
        --this.count.element
        if (this.count.element == 0) {
            Logger2.log("count", "async:finishBlock")
            onFinished?.invoke()
        }
    }
}
