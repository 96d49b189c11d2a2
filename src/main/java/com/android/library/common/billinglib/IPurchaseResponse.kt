/*
 * Callback given the purchase info on success, or the billing result on failure.
 */
package com.android.library.common.billinglib

import com.android.billingclient.api.BillingResult

interface IPurchaseResponse {
    fun onPurchaseSuccess(purchaseInfo: PurchaseInfo)

    fun onPurchaseFailed(billingResult: BillingResult)
}
