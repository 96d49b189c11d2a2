/*
 * Forwards a Boolean error flag to the wrapped callback, doing nothing when it is null.
 */
package com.calnonex.component.melleza

internal class RecoverTextEffectFileCallback(private val callback: ((Boolean) -> Unit)?): (Boolean) -> Unit {
    override fun invoke(error: Boolean) {
        callback?.invoke(error)
    }

}
