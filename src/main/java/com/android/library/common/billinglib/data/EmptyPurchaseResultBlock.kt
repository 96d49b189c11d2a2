/*
 * A purchase-result handler that ignores all its arguments, for places that require such a
 * callback but have nothing to do on the result.
 */
package com.android.library.common.billinglib.data

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.library.common.billinglib.PurchaseInfo

internal object EmptyPurchaseResultBlock :
    (BillingResult, Purchase, PurchaseInfo) -> Unit {

    override fun invoke(result: BillingResult, purchase: Purchase, purchaseInfo: PurchaseInfo) {
        // do nothing
    }
}
