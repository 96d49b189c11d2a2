/*
 * A setup callback that does nothing, for places that need a () -> Unit.
 */
package com.android.library.common.billinglib.data

internal object EmptySetupBlock : () -> Unit {

    override fun invoke() {
        // do nothing
    }
}
