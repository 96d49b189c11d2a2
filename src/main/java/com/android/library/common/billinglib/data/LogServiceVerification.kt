/*
 * Ends the server check of a consumable order. The purchase is logged through the billing client
 * only when the caller's BooleanRef reports success, but the outcome and product id always go to
 * the logger.
 */
package com.android.library.common.billinglib.data

import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.PurchaseInfo
import kotlin.jvm.internal.Ref

internal fun logServiceVerification(success: Ref.BooleanRef, purchaseInfo: PurchaseInfo, from: String) {
    if(success.element) {
        BillingManager.mBillingClient.logPurchase(purchaseInfo, from)
    }
    val purchaseResult = if(success.element) "成功" else "失败"
    IapInfo.logger.info("结束服务器消耗类商品订单校验：$purchaseResult ${purchaseInfo.productId}")
}
