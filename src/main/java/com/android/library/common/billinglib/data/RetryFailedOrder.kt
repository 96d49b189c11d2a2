/*
 * Checks again an order that failed server verification and reports the outcome to the UI. It
 * first looks up the stored purchase info for the order id. If a record is found, verification
 * runs again on the IO dispatcher, and on success retryVerifiedFinish runs on the main thread. A
 * missing record or a failed check calls verifyFailed and then dismissLoading on the main thread.
 */
package com.android.library.common.billinglib.data

import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.PurchaseInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 对UI进行出来验证校验失败
 * 走订单重试校验内容
 **/
internal fun lookUpFailedOrder(
    orderId: String,
    openFrom: String,
    dismissLoading: () -> Unit,
    verifyFinish: (PurchaseInfo) -> Unit,
    verifyFailed: () -> Unit
) {
    IapInfo.getFailedOrderPurchaseInfo(orderId) { purchaseInfo ->
        if (purchaseInfo != null) {
            // The verification request runs off the main thread, and its Boolean result picks
            // which branch runs on the main thread next.
            GlobalScope.launch(Dispatchers.IO) {
                val result = CreditsGrantUtils.requestVerifyPurchaseOrder(purchaseInfo)
                if (result) {//订单重试校验成功
                    withContext(Dispatchers.Main) {
                        retryVerifiedFinish(
                            purchaseInfo,
                            openFrom,
                            dismissLoading,
                            verifyFinish
                        )
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        verifyFailed()
                        dismissLoading()
                    }
                }
            }
        } else {
            // With no stored purchase there is nothing to retry, so the failure path runs on the
            // main thread straight away.
            GlobalScope.launch(Dispatchers.Main) {
                verifyFailed()
                dismissLoading()
            }
        }
    }
}

/**
 * A failed order that the server verified on retry ends as a verified purchase does: it is logged,
 * the loading goes and the caller hears of it.
 */
private fun retryVerifiedFinish(
    purchaseInfo: PurchaseInfo,
    openFrom: String,
    dismissLoading: () -> Unit,
    verifyFinish: (PurchaseInfo) -> Unit
) {
    BillingManager.mBillingClient.logPurchase(purchaseInfo, openFrom)
    dismissLoading()
    // The verifyFinish entry marks this event as coming from the failed-order retry path.
    IapInfo.sendEvent("IapPurchaseStep3", mapOf("productId" to purchaseInfo.productId,
        "time" to System.currentTimeMillis().toString(), "verifyFinish" to "retryFailedOrder"))
    verifyFinish(purchaseInfo)
}
