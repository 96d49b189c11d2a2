/*
 * Starts the purchase of one product and routes its result to the caller's callbacks. It
 * optionally shows a loading dialog, sends a first-step event, then calls
 * BillingManager.purchaseProduct with a PurchaseResultBlockCallback that bundles the callbacks,
 * the product id and a lambda that closes the dialog. When an upgrade/downgrade grade is given,
 * the strategy is first fetched from the server on the IO dispatcher and the purchase continues on
 * the main dispatcher. A null or invalid strategy reports failure code -101 instead. The class is
 * a no-argument function, so it can be stored and run later as an action.
 */
package com.android.library.common.billinglib.data

import androidx.fragment.app.FragmentActivity
import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.PurchaseInfo
import com.android.library.common.billinglib.loading.IapLoadingDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class BuySkuDetailsAction(
    private val showLoading: Boolean,
    private val activity: FragmentActivity,
    private val iapGrade: IapGrade?,
    private val skuId: String,
    private val openFrom: String,
    private val verifyFinish: (PurchaseInfo) -> Unit,
    private val verifyFailed: (PurchaseInfo) -> Unit,
    private val purchaseFailed: ((responseCode: Int) -> Unit)?
) : () -> Unit {

    override fun invoke() {
        // loading stays null when showLoading is false, so the safe calls in dismissLoading then
        // do nothing.
        val loading = if (showLoading) IapLoadingDialog(activity).also { it.show() } else null
        // The callback receives this lambda, so it decides when the dialog closes; the isShowing
        // check makes a repeated call harmless.
        val dismissLoading: () -> Unit = {
            if (loading?.isShowing == true) {
                loading?.dismiss()
            }
        }
        val billing = BillingManager
        // The key is computed once here and passed to purchaseProduct on both paths.
        val key = billing.key(activity)
        IapInfo.sendEvent(
            "IapPurchaseStep1",
            mapOf(
                "productId" to skuId,
                "time" to System.currentTimeMillis().toString()
            )
        )
        // With no grade, the purchase starts at once on the calling thread and gets a null
        // strategy.
        if (iapGrade != null) {
            // Fetch the upgrade/downgrade strategy off the main thread, then purchase on the main thread
            GlobalScope.launch(Dispatchers.IO) {
                val strategy = BillingServerManager.instance.requestIapGradeStrategy(iapGrade)
                // A strategy that is returned but has isValid false takes the same failure path as
                // a null one.
                if (strategy != null && strategy.isValid) {
                    // The purchase is started on the main dispatcher because it is launched with
                    // the activity.
                    withContext(Dispatchers.Main) {
                        billing.purchaseProduct(
                            key, skuId, activity, strategy,
                            PurchaseResultBlockCallback(
                                purchaseFailed, dismissLoading, openFrom, verifyFinish, skuId, verifyFailed
                            )
                        )
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        IapInfo.sendEvent(
                            "IapPurchaseStep3",
                            mapOf(
                                "productId" to skuId,
                                "time" to System.currentTimeMillis().toString(),
                                "purchaseFailed" to "strategy is null or invalid"
                            )
                        )
                        // -101 marks a strategy failure, which keeps it apart from the -102 that
                        // BuySkuSetupFailedAction reports for a setup failure.
                        purchaseFailed?.invoke(-101)
                        IapInfo.logger.info(
                            "订阅升级降级服务器请求token和策略requestIapGradeStrategy失败, ${strategy?.let { "返回strategy值无效:$it" } ?: "返回strategy为空"}"
                        )
                    }
                }
            }
        } else {
            billing.purchaseProduct(
                key, skuId, activity, null,
                PurchaseResultBlockCallback(
                    purchaseFailed, dismissLoading, openFrom, verifyFinish, skuId, verifyFailed
                )
            )
        }
    }
}
