/*
 * Reports that a purchase could not start because the billing client setup failed. It sends a
 * step-3 event that carries BillingManager.clientSetupFailedBlockReason, then passes -102 to the
 * optional failure callback and logs the end of the purchase for skuId.
 */
package com.android.library.common.billinglib.data

import com.android.library.common.billinglib.IapInfo

internal class BuySkuSetupFailedAction(
    private val purchaseFailed: ((responseCode: Int) -> Unit)?,
    private val skuId: String,
) : () -> Unit {

    override fun invoke() {
        IapInfo.sendEvent(
            "IapPurchaseStep3",
            mapOf(
                "productId" to skuId,
                "time" to System.currentTimeMillis().toString(),
                "purchaseFailed" to "setupFailedBlock",
                "actReason" to BillingManager.clientSetupFailedBlockReason
            )
        )
        purchaseFailed?.invoke(-102)
        IapInfo.logger.info("结束购买商品 $skuId")
    }
}
