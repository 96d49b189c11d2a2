/*
 * Connects activity lifecycle events to the billing flow. Creating a FragmentActivity starts an
 * automatic restore until a restore callback sets the launch flag. Each resume refreshes the
 * Adjust id and, when the billing client is ready, re-verifies purchases still held in
 * BillingManager's shared cache. Each destroy clears that activity's target context and writes any
 * still-cached purchases to local storage as JSON.
 */
package com.android.library.common.billinglib.data

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.adjust.sdk.Adjust
import com.android.library.common.billinglib.Billing
import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.toJsonString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LifecycleCallback internal constructor() : Application.ActivityLifecycleCallbacks {

    @Volatile
    var everRestoreWhenLaunch: Boolean = false

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (!everRestoreWhenLaunch && activity is FragmentActivity) {
            IapInfo.logger.info("界面onCreate触发自动恢复")
            BillingManager.restore(activity, true, restoreFailedBlock = {
                everRestoreWhenLaunch = true
            }, queryFinishBlock = {
                everRestoreWhenLaunch = true
            })
        }
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {

        // The Adjust lookup runs only on resumes where currentAdjustAdId is still null.
        if (Billing.getInstance().currentAdjustAdId == null) {
            IapInfo.logger.info("界面onResume设置adjust adid")
            Billing.getInstance().adjustAdId = Adjust.getAdid()
        }

        // 当前activity onResume时，判断是否有待验证的订单
        if (!BillingManager.mBillingClient.isReady) return

        GlobalScope.launch(Dispatchers.Default) {
            // 拷贝一份缓存列表，防止在遍历时修改
            val copyPurchaseList = ArrayList(BillingManager.cachedPurchaseInfoList)
            // Each entry gets a single verification attempt and is removed whatever the result, so
            // a failed one is logged but not retried on a later resume unless something adds it
            // back.
            copyPurchaseList.forEach { purchaseInfo ->

                val verifySuccess = CreditsGrantUtils.requestVerifyPurchaseOrder(purchaseInfo)

                // 验证完成后，将订单从缓存列表中移除
                BillingManager.cachedPurchaseInfoList.remove(purchaseInfo)

                if (verifySuccess) {
                    // 验证成功
                    withContext(Dispatchers.Main) { logCachePurchaseResumeFinish(purchaseInfo) }
                } else {
                    // 验证失败
                    withContext(Dispatchers.Main) { logCachePurchaseResumeFailed(purchaseInfo) }
                }
            }
        }
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Entries still cached here have not finished verification, for example ones started in
        // PurchaseResultBlockCallback; saving them keeps them when the in-memory list is gone.
        BillingManager.clearTargetContext(BillingManager.key(activity))

        // 当前activity destroy时，将等待验证的订单都存储到本地
        if (BillingManager.cachedPurchaseInfoList.isNotEmpty()) {
            BillingManager.cachedPurchaseInfoList.forEach { IapInfo.saveFailedOrder(it.toJsonString()) }
        }
    }
}
