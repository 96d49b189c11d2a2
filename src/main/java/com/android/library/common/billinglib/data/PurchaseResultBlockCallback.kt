/*
 * Handles the result of one purchase attempt, as a function taking the billing result, purchase
 * and purchase info. A purchased order is added to BillingManager's shared cache, verified on a
 * background coroutine and removed from the cache. The outcome is then reported on the main thread
 * through an IapPurchaseStep3 event and verifyFinish or verifyFailed. Any other outcome sends the
 * same event with a failure reason and calls purchaseFailed; dismissLoading runs on every path.
 */
package com.android.library.common.billinglib.data

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.library.common.billinglib.BillingUtil
import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.PurchaseInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PurchaseResultBlockCallback constructor(
    private val purchaseFailed: (( code : Int) -> Unit)?,
    private val dismissLoading: () -> Unit,
    private val openFrom: String,
    private val verifyFinish: (PurchaseInfo) -> Unit,
    private val skuId: String,
    private val verifyFailed: (PurchaseInfo) -> Unit
) : (BillingResult?, Purchase?, PurchaseInfo?) -> Unit {

    override operator fun invoke(
        billingResult: BillingResult?,
        purchase: Purchase?,
        purchaseInfo: PurchaseInfo?
    ) {
        // The purchase argument is not read here; only a non-null purchaseInfo that BillingUtil
        // counts as purchased goes to verification.
        if (purchaseInfo != null && BillingUtil.isPurchased(purchaseInfo.purchase)) {
            // 加入缓存列表，等待验证
            if (!BillingManager.cachedPurchaseInfoList.contains(purchaseInfo)) {
                BillingManager.cachedPurchaseInfoList.add(purchaseInfo)
            }

            // 购买成功，将购买信息发送给后台验证
            GlobalScope.launch(Dispatchers.Default) {

                val verifySuccess = CreditsGrantUtils.requestVerifyPurchaseOrder(purchaseInfo)

                // 验证完成后，将订单从缓存列表中移除
                BillingManager.cachedPurchaseInfoList.remove(purchaseInfo)

                if (verifySuccess) {
                    // 验证成功，记录购买并上报事件
                    withContext(Dispatchers.Main) {
                        BillingManager.mBillingClient.logPurchase(purchaseInfo, openFrom)
                        // On success, loading is dismissed before verifyFinish runs, while the
                        // failure branch calls verifyFailed first.
                        dismissLoading()

                        val params = mutableMapOf<String, String>()
                        params["productId"] = skuId
                        params["time"] = System.currentTimeMillis().toString()
                        params["verifyFinish"] = "verifyFinish"
                        IapInfo.sendEvent("IapPurchaseStep3", params)
                        verifyFinish.invoke(purchaseInfo)
                        IapInfo.logger.info("结束购买商品 ${purchaseInfo.productId}")

                    }
                } else {
                    // 验证失败，上报事件
                    withContext(Dispatchers.Main) {
                        val params = mutableMapOf<String, String>()
                        params["productId"] = skuId
                        params["time"] = System.currentTimeMillis().toString()
                        params["verifyFailed"] = "verifyFailed"
                        IapInfo.sendEvent("IapPurchaseStep3", params)
                        verifyFailed(purchaseInfo)
                        dismissLoading()
                        IapInfo.logger.info("结束购买商品 ${purchaseInfo.productId}")
                    }
                }
            }
        } else {
            // 购买失败，直接处理购买失败的回调
            val params = mutableMapOf<String, String>()
            params["productId"] = skuId
            params["time"] = System.currentTimeMillis().toString()
            var reason: String
            // Cancellation wins even when purchaseInfo is present; otherwise a null purchaseInfo
            // or a non-purchased state picks the reason.
            if (billingResult?.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                reason = "USER_CANCELED"
            }else{
                if (purchaseInfo == null) {
                    reason = "purchaseInfo is null"
                }else {
                    reason = "purchaseState is isPurchased false"
                }
            }
            params["purchaseFailed"] = reason
            IapInfo.sendEvent("IapPurchaseStep3", params)
            // For example, invoke(null, null, null) reports "purchaseInfo is null" and passes
            // -100, if a purchaseFailed callback was given.
            purchaseFailed?.invoke(billingResult?.responseCode ?: -100)
            dismissLoading()
        }
    }


}
