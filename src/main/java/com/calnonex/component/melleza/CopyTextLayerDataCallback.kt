/*
 * Adapts an optional Boolean listener into a callback that forwards success unchanged.
 */
package com.calnonex.component.melleza

internal class CopyTextLayerDataCallback(
    private val onResult: ((Boolean) -> Unit)?
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        onResult?.invoke(success)
    }
}
