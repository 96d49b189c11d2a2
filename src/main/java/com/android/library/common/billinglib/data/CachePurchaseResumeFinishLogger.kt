/*
 * Handles a cached purchase whose verification finished. It logs the purchase through the billing
 * client with the "cachePurchaseResume" tag, sends a matching step-3 "verifyFinish" event, then
 * logs that the purchase ended.
 */
package com.android.library.common.billinglib.data

import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.PurchaseInfo

internal fun logCachePurchaseResumeFinish(purchaseInfo: PurchaseInfo) {
    BillingManager.mBillingClient.logPurchase(purchaseInfo, "cachePurchaseResume")
    IapInfo.sendEvent(
        "IapPurchaseStep3",
        mapOf(
            "productId" to purchaseInfo.productId,
            "time" to System.currentTimeMillis().toString(),
            "verifyFinish" to "cachePurchaseResume"
        )
    )
    IapInfo.logger.info("结束购买商品 ${purchaseInfo.productId}")
}
