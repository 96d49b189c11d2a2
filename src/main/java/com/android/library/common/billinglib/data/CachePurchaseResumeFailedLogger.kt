/*
 * Records a step-3 "verifyFailed" event for a purchase resumed from cache, tagged with its
 * productId and the current time, then logs that the purchase ended.
 */
package com.android.library.common.billinglib.data

import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.PurchaseInfo

internal fun logCachePurchaseResumeFailed(purchaseInfo: PurchaseInfo) {
    IapInfo.sendEvent(
        "IapPurchaseStep3",
        mapOf(
            "productId" to purchaseInfo.productId,
            "time" to System.currentTimeMillis().toString(),
            "verifyFailed" to "cachePurchaseResume"
        )
    )
    IapInfo.logger.info("结束购买商品 ${purchaseInfo.productId}")
}
