/*
 * Turns the server's restore and verify responses into one IapResult, with a missing expiry,
 * purchase time or product id becoming 0, 0 or an empty string.
 */
package com.android.library.common.billinglib.data

internal fun IapOrderRestoreResponse.toIapSyncUserInfoResponse(): IapResult {
    return IapResult(this.vip, this.expireTime ?: 0, true, this.productId ?: "", this.purchaseTime ?: 0)
}

internal fun IapVerifyOrderResponse.toIapSyncUserInfoResponse(): IapResult {
    return IapResult(this.vip, this.expireTime ?: 0, true, this.productId ?: "", this.purchaseTime ?: 0)
}
