package com.calnonex.component.melleza

/**
 * A shared Boolean callback that discards whatever result it receives.
 */
internal object DeleteDyTextCallback : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        // No-op
    }
}
