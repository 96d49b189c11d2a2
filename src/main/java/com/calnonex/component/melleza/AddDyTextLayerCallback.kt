/*
 * Wraps an optional listener so invoking it reports the fixed layer id.
 */
package com.calnonex.component.melleza

internal class AddDyTextLayerCallback(
    private val onLayerAdded: ((String) -> Unit)?,
    private val layerId: String
) : () -> Unit {
    override fun invoke() {
        onLayerAdded?.invoke(layerId)
    }
}
