/*
 * Verifies a store purchase with the billing server, retrying when it gets no answer, and reports
 * each step as analytics events. requestVerifyPurchaseOrder calls BillingServerManager, reading
 * the response from the pair's first value and an error text from its second. A missing response
 * or an exception saves the order to the failed-order list and retries after 3 seconds, up to five
 * attempts in all. A valid order pushes the converted result to the iapResultChanged listener and
 * to iapResult, removes the saved order and completes it on the server. An invalid order ends at
 * once with false.
 */
package com.android.library.common.billinglib.data

import com.android.library.common.billinglib.IapInfo.deleteFailedOrder
import com.android.library.common.billinglib.IapInfo.iapResult
import com.android.library.common.billinglib.IapInfo.iapResultChanged
import com.android.library.common.billinglib.IapInfo.logger
import com.android.library.common.billinglib.IapInfo.saveFailedOrder
import com.android.library.common.billinglib.IapInfo.sendEvent
import com.android.library.common.billinglib.PurchaseInfo
import com.android.library.common.billinglib.toJsonString
import kotlinx.coroutines.delay

object CreditsGrantUtils {

    private fun sendFirebaseMsg(
        type: String, orderInfo: String, isVip: String, ex: Exception?
    ) {
        val errMsg = ex?.message?.takeIf { it.isNotEmpty() } ?: ""
        val map = mutableMapOf(
            "type" to type, "orderInfo" to orderInfo, "isVip" to isVip, "exception" to errMsg
        )
        sendEvent("server_grant_credits_failed", map)
    }

    /**
     * 校验订单数据 返回值是否校验成功
     */
    suspend fun requestVerifyPurchaseOrder(purchaseInfo: PurchaseInfo): Boolean {
        logger.info("开始Android订单校验")
        logger.info("订单校验参数 $purchaseInfo")
        // Shared base fields for every IapVerifyOrderStep2 event; a linked map keeps orderId,
        // productId and step in insertion order.
        var baseParams = linkedMapOf<String, String>()
        baseParams["orderId"] = purchaseInfo.orderId
        baseParams["productId"] = purchaseInfo.productId
        baseParams["step"] = "IapPurchaseStep3"
        sendEvent("IapVerifyOrderStep1", baseParams)
        // Only the null-response and exception paths increment this, so the loop makes at most
        // five attempts, numbered 0 to 4; success and invalid orders return early.
        var retryCount = 0
        while (retryCount < 5) {
            try {
                logger.info("第${retryCount}次订单校验 orderId:${purchaseInfo.orderId}")
                val requestResult =
                    BillingServerManager.instance.requestVerifyPurchaseOrder(purchaseInfo)
                // The step2 event reports the count before the increment, and the later events
                // report it after, so a first attempt logs 0 and then 1.
                if (requestResult.first == null) {
                    var step2Params = linkedMapOf<String, String>()
                    step2Params.putAll(baseParams)
                    step2Params["state"] = "service requestResult is null"
                    step2Params["retryCount"] = retryCount.toString()
                    sendEvent("IapVerifyOrderStep2", step2Params)

                    logger.info("订单校验失败:请求结果为空 orderId:${purchaseInfo.orderId}")
                    // Saving before retrying means the order stays on the retry list if all five
                    // attempts fail.
                    saveFailedOrder(purchaseInfo.toJsonString())
                    logger.info("储存到启动重试列表 orderId:${purchaseInfo.orderId}")
                    retryCount++
                    sendEvent("IAPValidOrderResultNull", "retryCount", retryCount.toString())
                    sendEvent(
                        "IAPVerifyAndroidPurchaseError", mutableMapOf(
                            "errorDesc" to "requestResult is null",
                            "errorText" to (requestResult.second ?: "requestResult is null"),
                            "retryCount" to retryCount.toString(),
                            "orderId" to purchaseInfo.orderId
                        )
                    )
                    delay(3000)
                    continue
                }
                // Any validOrder value other than true takes the invalid branch.
                if (requestResult.first?.validOrder == true) {
                    // putAll runs after these entries, so the base keys follow isVip and
                    // expireTime in the map, and state and retryCount are added last.
                    var step2Params = mutableMapOf<String, String>(
                        "isVip" to requestResult.first?.vip.toString(),
                        "expireTime" to requestResult.first?.expireTime.toString()
                    )
                    step2Params.putAll(baseParams)
                    step2Params["state"] = "service requestResult is validOrder:true"
                    step2Params["retryCount"] = retryCount.toString()
                    sendEvent("IapVerifyOrderStep2", step2Params)

                    // first cannot be null here because the null case ended with continue above.
                    val result = requestResult.first!!.toIapSyncUserInfoResponse()
                    logger.debug("onIapResultChanged回调来源:订单校验}")
                    // The listener runs before iapResult is assigned, so during the callback
                    // iapResult still holds the previous result.
                    iapResultChanged?.onIapResultChanged(result, purchaseInfo)
                    iapResult = result

                    sendEvent(
                        "IAPVipStatePurchaseSaved",
                        mutableMapOf(
                            "isVip" to requestResult.first?.vip.toString(),
                            "expireTime" to requestResult.first?.expireTime.toString()
                        )
                    )
                    // The saved retry entry is removed before requestCompleteOrder; if that call
                    // throws, the catch below saves the order again and the loop verifies it
                    // again.
                    deleteFailedOrder(purchaseInfo.orderId)
                    logger.info("删除重试订单 orderId:${purchaseInfo.orderId}")
                    BillingServerManager.instance.requestCompleteOrder(purchaseInfo.orderId)
                    logger.info("订单校验成功 orderId:${purchaseInfo.orderId} \n结束Android订单校验")
                    return true
                } else {

                    var step2Params =
                        mutableMapOf<String, String>(
                            "isVip" to requestResult.first?.vip.toString(),
                            "expireTime" to requestResult.first?.expireTime.toString()
                        )
                    step2Params.putAll(baseParams)
                    step2Params["state"] = "service requestResult is validOrder:false"
                    step2Params["retryCount"] = retryCount.toString()
                    sendEvent("IapVerifyOrderStep2", step2Params)

                    // An invalid order is not retried, and the retry list is neither written nor
                    // cleared here.
                    logger.info("订单校验失败:无效订单 orderId:${purchaseInfo.orderId} \n结束Android订单校验")
                    sendEvent("IAPValidOrderFailed", "orderId", purchaseInfo.orderId)
                    sendEvent(
                        "IAPValidOrderPurchaseError", mutableMapOf(
                            "errorDesc" to "validOrderFailed",
                            "errorText" to (requestResult.second
                                ?: "validOrderFailed"),
                            "retryCount" to retryCount.toString(),
                            "orderId" to purchaseInfo.orderId
                        )
                    )
                    return false
                }
            } catch (e: Exception) {
                // The exception path waits 3 seconds first, then saves the order and increments
                // the count; this event carries the count before the increment.
                var step2Params = mutableMapOf<String, String>(
                    "errorDesc" to e.message.orEmpty()
                )
                step2Params.putAll(baseParams)
                step2Params["state"] = "service requestResult catch exception"
                step2Params["retryCount"] = retryCount.toString()
                sendEvent("IapVerifyOrderStep2", step2Params)
                delay(3000)
                logger.info("订单校验失败:发生异常 orderId:${purchaseInfo.orderId}")
                saveFailedOrder(purchaseInfo.toJsonString())
                logger.info("储存到启动重试列表 orderId:${purchaseInfo.orderId}")
                retryCount++
                val errorParams = mutableMapOf(
                    "errorDesc" to e.message.orEmpty(),
                    "errorText" to e.message.orEmpty(),
                    "orderId" to purchaseInfo.orderId,
                    "retryCount" to retryCount.toString()
                )
                sendEvent("IAPValidOrderError", errorParams)
                sendEvent("IAPValidOrderPurchaseError", errorParams)
            }
        }
        // Reached only after five null or exception attempts, so retryCount is 5 here.
        var step2Params = linkedMapOf<String, String>()
        step2Params.putAll(baseParams)
        step2Params["state"] = "service requestResult retryCount atMax end"
        step2Params["retryCount"] = retryCount.toString()
        sendEvent("IapVerifyOrderStep2", step2Params)
        // retryCount - 1 gives 4, the number of the last attempt.
        logger.info("订单校验第${retryCount - 1}次失败 orderId:${purchaseInfo.orderId} \n结束Android订单校验")
        return false
    }

}
