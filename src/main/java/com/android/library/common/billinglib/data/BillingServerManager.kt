/*
 * Calls the billing backend through Retrofit to close orders, fetch an upgrade or downgrade
 * strategy, report failed purchases, restore orders, sync the user's VIP state and verify
 * purchases. One lazily created instance builds the client in its constructor, and every request
 * goes through the shared service field, so if setup fails each request is skipped or yields null.
 * Calls made with enqueue report results through IapInfo events and logs, while calls made with
 * execute block the calling thread. After a user sync succeeds, stored failed orders are verified
 * again on an IO coroutine and the confirmed ones are removed on the main thread.
 */
package com.android.library.common.billinglib.data

import android.os.Build
import android.text.TextUtils

import com.android.billingclient.api.Purchase
import com.android.library.common.billinglib.Billing
import com.android.library.common.billinglib.BillingUtil
import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.PurchaseInfo
import com.android.library.common.billinglib.gson.GsonUtil

import java.io.IOException
import java.util.concurrent.TimeUnit

import converter.ConverterFactory

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit

import callback.SocialMediaCallback

/**
 * The private constructor means the holder object below creates the only instance, and callers
 * reach it through instance.
 */
class BillingServerManager private constructor() {

    /**
     * Both stay null when buildRetrofitClient throws, and every request method reaches service
     * through safe calls, so those methods then send nothing.
     */
    private var mRetrofit: Retrofit? = null
    private var service: BillingService? = null
    private val httpLoggingInterceptor = HttpLoggingInterceptor()

    /**
     * The holder is initialized on the first read of instance, and JVM class initialization
     * ensures the constructor, and with it the client build, runs once even when threads race.
     */
    private object SingletonInstance {
        val INSTANCE = BillingServerManager()
    }

    companion object {
        private const val CP = "cp"
        private const val PLATFORM = "platform"
        const val PLANT_FORM = "1"
        private const val TAG = "BillingServerManager"

        val instance: BillingServerManager
            get() = SingletonInstance.INSTANCE
    }

    init {
        buildRetrofitClient()
    }

    private fun buildRetrofitClient() {
        try {
            // NONE makes the built-in logging interceptor record nothing, although it stays in the
            // chain.
            httpLoggingInterceptor.level = HttpLoggingInterceptor.Level.NONE
            val iapInfo = IapInfo
            // baseUrl throws if IapInfo.host is not a valid HTTP URL, which the catch below
            // absorbs and which leaves service null.
            val retrofitBuilder = Retrofit.Builder()
                .baseUrl(iapInfo.host)
                .addConverterFactory(ConverterFactory.create())
            val okHttpClientBuilder = OkHttpClient.Builder()
                .connectTimeout(60L, TimeUnit.SECONDS)
                .readTimeout(60L, TimeUnit.SECONDS)
                .writeTimeout(60L, TimeUnit.SECONDS)
                .addInterceptor(httpLoggingInterceptor)
            // OkHttp runs application interceptors in the order they were added, so these extra
            // ones run after the logging interceptor; a null list adds none.
            iapInfo.dioInfo.getInterceptors()?.forEach { interceptor ->
                okHttpClientBuilder.addInterceptor(interceptor)
            }
            mRetrofit = retrofitBuilder.client(okHttpClientBuilder.build()).build()
            service = this.mRetrofit!!.create(BillingService::class.java)

        } catch (e: Exception) {
            // The failure is only printed, so a broken setup shows up later as requests that never
            // happen.
            e.printStackTrace()
        }
    }

    /**
     * Shared by requestVerifyPurchaseOrder and retryFailedOrder, so both send an identical JSON
     * payload for the same PurchaseInfo.
     */
    private fun createVerifyOrderRequestBody(purchaseInfo: PurchaseInfo): RequestBody {
        val verifyOrderData = AndroidVerifyOrderData()
        verifyOrderData.orderId = purchaseInfo.orderId
        verifyOrderData.currency = purchaseInfo.currency
        verifyOrderData.purchaseTime = purchaseInfo.purchaseTime
        // The Firebase id comes from Billing when the body is built, not from purchaseInfo, so a
        // stored order retried later carries the current id.
        verifyOrderData.firebaseid = Billing.getInstance().currentFirebaseId
        verifyOrderData.price = purchaseInfo.price
        verifyOrderData.ifBuyOut = purchaseInfo.ifBuyOut
        verifyOrderData.productId = purchaseInfo.productId
        verifyOrderData.token = purchaseInfo.token
        verifyOrderData.purchaseToken = purchaseInfo.purchaseToken
        verifyOrderData.productNum = purchaseInfo.productNum
        verifyOrderData.quantity = purchaseInfo.quantity
        verifyOrderData.revenue = purchaseInfo.revenue
        val requestVerifyOrderEntity = IapVerifyOrderRequest(verifyOrderData, null)
        val json = GsonUtil.toJsonString(requestVerifyOrderEntity)
        return RequestBody.create("application/json".toMediaTypeOrNull(), json)
    }

    /**
     * Requests the order completion, retrying on network failure until [tryTime] reaches zero.
     */
    internal fun requestCompleteOrderTryTime(
        tryTime: Int,
        requestBody: RequestBody,
        orderId: String,
    ) {
        // With the first call passing 5, attempts run with tryTime 5, 4, 3, 2, 1, and the log
        // counter 5 - tryTime reads 0 through 4. After the fifth failure tryTime is 0, so this
        // branch logs the count 5 and stops.
        if (tryTime <= 0) {
            IapInfo.logger.info("\u8bf7\u6c42\u5173\u95ed\u8ba2\u5355\u5931\u8d25 \u7b2c${5 - tryTime}\u6b21\u8bf7\u6c42\u5173\u95ed\u8ba2\u5355  orderId:$orderId")
            IapInfo.logger.info("\u7ed3\u675f\u8bf7\u6c42\u5173\u95ed\u8ba2\u5355 orderId:$orderId")
            return
        }
        val iapInfo = IapInfo
        iapInfo.logger.info("\u7b2c${5 - tryTime}\u6b21\u8bf7\u6c42\u5173\u95ed\u8ba2\u5355 orderId:$orderId")
        // If service is null, nothing is enqueued and neither callback fires, so the chain ends
        // here without the closing log line.
        service?.orderComplete(
            iapInfo.defaultRequestParams,
            requestBody
        )?.enqueue(object :
            SocialMediaCallback<IapOrderCompleteResponse>() {
            override fun onFail(code: Int, message: String?, e: Throwable?) {
                iapInfo.sendEvent(
                    "IAPCompletePurchaseError", mapOf(
                        "errorDesc" to "onFail",
                        "errorText" to (message ?: "network error"),
                        "orderId" to orderId,
                        "retryCount" to (5 - tryTime).toString()
                    )
                )
                iapInfo.logger.info("\u8bf7\u6c42\u5173\u95ed\u8ba2\u5355\u5931\u8d25:\u7f51\u7edc\u9519\u8bef \u7b2c${5 - tryTime}\u6b21\u8bf7\u6c42\u5173\u95ed\u8ba2\u5355 orderId:$orderId \n\u6b63\u5728\u91cd\u8bd5\u8bf7\u6c42\u5173\u95ed\u8ba2\u5355...")
                // The retry starts from the callback after enqueue has returned, so stack frames
                // do not pile up, and the same request body is sent again.
                requestCompleteOrderTryTime(tryTime - 1, requestBody, orderId)
            }

            override fun onSuccess(response: IapOrderCompleteResponse) {
                iapInfo.logger.info("\u8bf7\u6c42\u5173\u95ed\u8ba2\u5355\u6210\u529f \u7b2c${5 - tryTime}\u6b21\u8bf7\u6c42\u5173\u95ed\u8ba2\u5355 orderId:$orderId ")
                iapInfo.logger.info("\u7ed3\u675f\u8bf7\u6c42\u5173\u95ed\u8ba2\u5355 orderId:$orderId")
            }
        })
    }

    /**
     * Public entry point that serializes the order id once and allows five attempts in total.
     */
    fun requestCompleteOrder(orderId: String) {
        val orderCompleteRequest = IapOrderCompleteRequest()
        orderCompleteRequest.orderId = orderId
        val json = GsonUtil.toJsonString(orderCompleteRequest)
        val requestBody = RequestBody.create("application/json".toMediaTypeOrNull(), json)
        IapInfo.logger.info("\u5f00\u59cb\u8bf7\u6c42\u5173\u95ed\u8ba2\u5355")
        requestCompleteOrderTryTime(5, requestBody, orderId)
    }

    /**
     * Blocks on execute, so it must run off the main thread. UPGRADE maps to grade 1 and every
     * other value maps to 2.
     */
    fun requestIapGradeStrategy(iapGrade: IapGrade): IapGradeStrategy? {
        val grade = if (iapGrade == IapGrade.UPGRADE) 1 else 2
        val res = try {
            service?.receiveIapGradeStrategy(IapInfo.defaultRequestParams, grade, IapInfo.userId)
                ?.execute()
        } catch (e: Exception) {
            // A thrown exception leaves res null, so the null check below also fires and both the
            // exception event and the fail event are sent.
            IapInfo.sendEvent("IAPRequestIapGradeStrategyException", "msg", e.message ?: "")
            null
        }
        val iapGradeStrategy = res?.body()?.data
        if (null == iapGradeStrategy) {
            IapInfo.sendEvent(
                "IAPRequestIapGradeStrategyFail",
                "msg",
                "code:${res?.code() ?: ""}, c:${res?.body()?.code},msg:${res?.body()?.msg ?: ""}"
            )
        }
        return iapGradeStrategy
    }

    fun requestPurchaseFailReport(purchase: Purchase, userId: String?) {
        // Reporting waits until BillingManager has had its configuration ready at least once.
        // Before that the purchase is only logged and recorded as an error event, and it is not
        // queued for later.
        if (!BillingManager.isEverConfigReady()) {
            IapInfo.logger.info("\u4e0a\u62a5\u5931\u8d25\u8ba2\u5355\u5931\u8d25: BillingManager\u521d\u59cb\u5316\u672a\u5b8c\u6210 \u4e2d\u65ad\u4e0a\u62a5 orderId:${purchase.orderId}, productId:${BillingUtil.getProductId(purchase)}")
            IapInfo.sendEvent(
                "IAPUploadFailedOrderError", mapOf(
                    "errorDesc" to "BillingManager isEverConfigReady false",
                    "orderId" to (purchase.orderId ?: ""),
                    "productId" to BillingUtil.getProductId(purchase),
                    "purchaseToken" to purchase.purchaseToken
                )
            )
            return
        }
        // The original purchase JSON goes out as local verification data and the purchase token as
        // server verification data. A null order id or user id becomes an empty string.
        val requestEntity = IapUploadFailedOrderRequest().apply {
            orderId = purchase.orderId ?: ""
            productId = BillingUtil.getProductId(purchase)
            localVerificationData = purchase.originalJson
            serverVerificationData = purchase.purchaseToken
            uid = userId ?: ""
        }
        val json = GsonUtil.toJsonString(requestEntity)
        val requestBody = RequestBody.create("application/json".toMediaTypeOrNull(), json)
        IapInfo.logger.info("\u5f00\u59cb\u4e0a\u62a5\u5931\u8d25\u8ba2\u5355 orderId:${requestEntity.orderId}, productId:${requestEntity.productId}")
        // Fire-and-forget: neither outcome is returned to the caller, and only events and logs
        // record it.
        service?.requestPurchaseFailReport(IapInfo.defaultRequestParams, requestBody)?.enqueue(object :
            SocialMediaCallback<Boolean>() {
            override fun onSuccess(response: Boolean) {
                IapInfo.sendEvent(
                    "IAPUploadFailedOrderSuccess", mapOf(
                        "orderId" to requestEntity.orderId,
                        "productId" to requestEntity.productId
                    )
                )
                IapInfo.logger.info("\u4e0a\u62a5\u5931\u8d25\u8ba2\u5355\u6210\u529f orderId:${requestEntity.orderId}, productId:${requestEntity.productId}")
            }

            override fun onFail(code: Int, desc: String?, e: Throwable?) {
                IapInfo.sendEvent(
                    "IAPUploadFailedOrderError", mapOf(
                        "errorDesc" to (desc ?: ""),
                        "orderId" to requestEntity.orderId,
                        "productId" to requestEntity.productId,
                        "purchaseToken" to requestEntity.serverVerificationData
                    )
                )
                IapInfo.logger.info("\u4e0a\u62a5\u5931\u8d25\u8ba2\u5355\u5931\u8d25:\u7f51\u7edc\u9519\u8bef orderId:${requestEntity.orderId}, productId:${requestEntity.productId}")
            }
        })
    }

    /**
     * Blocks on execute. It returns null when service is missing, the call throws, the response is
     * not successful or the body is empty; otherwise it returns the body's data, which may itself
     * be null.
     */
    fun requestRestoreOrder(
        orderId: String, purchaseToken: String, productId: String,
        userId: String,
    ): IapOrderRestoreResponse? {
        val orderRestoreEntity = AndroidRestoreData().apply {
            this.orderId = orderId
            this.purchaseToken = purchaseToken
            this.uid = userId
            this.productId = productId
        }
        val requestEntity = IapOrderRestoreRequest(orderRestoreEntity)
        val json = GsonUtil.toJsonString(requestEntity)
        val requestBody = RequestBody.create("application/json".toMediaTypeOrNull(), json)
        var result: IapOrderRestoreResponse? = null
        try {
            val response = service?.restoreOrder(IapInfo.defaultRequestParams, requestBody)
                ?.execute()
            if (response?.isSuccessful == true && response.body() != null) {
                result = response.body()!!.data
            }
        } catch (e: Exception) {
            // A failed request leaves the result null
        }
        return result
    }

    fun requestSyncUserInfo(userId: String, result: ((IapResult?) -> Unit)?) {
        val release = Build.VERSION.RELEASE
        // For release "13" and incremental "X", this builds "OS:13-sdk:13-incremental:X".
        val systemInfo = "OS:$release-sdk:" +
            "$release-incremental:${Build.VERSION.INCREMENTAL}"
        val deviceInfo = "${Build.BRAND}-${Build.MODEL}-" +
            "${Build.MANUFACTURER}-${Build.HARDWARE}-" +
            Build.TAGS
        val userInfo = IapSyncUserInfoRequest().apply {
            this.deviceInfo = deviceInfo
            this.systemInfo = systemInfo
            this.uid = userId
        }
        val json = GsonUtil.toJsonString(userInfo)
        IapInfo.logger.info("\u5f00\u59cb\u540c\u6b65\u7528\u6237\u4fe1\u606f")
        val requestBody = RequestBody.create("application/json".toMediaTypeOrNull(), json)
        service?.syncUserInfo(IapInfo.defaultRequestParams, requestBody)?.enqueue(object : SocialMediaCallback<IapResult>() {
            override fun onSuccess(response: IapResult) {
                // This state object only feeds the success event payload. A null expireTime
                // becomes 0 and a null productId becomes an empty string.
                val bean = LocalVipStateData().apply {
                    this.userServerMode = true
                    this.isVip = response.isVip
                    this.expireTime = response.expireTime ?: 0L
                    this.productId = response.productId ?: ""
                }
                IapInfo.logger.debug("onIapResultChanged\u56de\u8c03\u6765\u6e90:\u542f\u52a8\u540c\u6b65\u7528\u6237\u4fe1\u606f")
                // The listener is notified before IapInfo.iapResult is replaced, so a listener
                // that reads iapResult still sees the previous value.
                IapInfo.iapResultChanged?.onIapResultChanged(response, null)
                IapInfo.iapResult = response
                IapInfo.sendEvent(
                    "IAPRequestSyncUserInfoSuccess",
                    "VipState",
                    GsonUtil.toJsonString(bean)
                )
                IapInfo.logger.info("\u7ed3\u675f\u540c\u6b65\u7528\u6237\u4fe1\u606f")
                IapInfo.logger.info("\u5f00\u59cb\u6062\u590d\u5df2\u5b58\u50a8\u7684\u5931\u8d25\u8ba2\u5355\u6821\u9a8c")
                // Stored failed orders are retried only after a successful sync, and nothing is
                // retried when the stored list is null or empty.
                IapInfo.getFailedOrder {
                    if (it.isNullOrEmpty()) return@getFailedOrder
                    // Each order is verified one after another on the IO dispatcher because
                    // retryFailedOrder blocks on execute.
                    GlobalScope.launch(Dispatchers.IO) {
                        val willDelOrder = mutableListOf<String>()
                        it.forEach { order ->
                            if (retryFailedOrder(order)) {
                                willDelOrder.add(order)
                            }
                        }
                        // Deletion runs on the main thread and receives the full list together
                        // with the subset verified as valid, so orders that failed stay stored for
                        // the next sync.
                        withContext(Dispatchers.Main) {
                            IapInfo.deleteFailedOrders(it, willDelOrder)
                        }
                    }
                }
                // The caller gets the response without waiting for the launched retries to finish.
                result?.invoke(response)
            }

            override fun onFail(code: Int, desc: String?, e: Throwable?) {
                IapInfo.sendEvent(
                    "IAPRequestSyncUserInfoFail",
                    code.toString(),
                    desc ?: ""
                )
                // On failure the stored result is reset through iapResultInit, and the callback
                // receives null.
                IapInfo.iapResultInit()
                IapInfo.logger.info("\u540c\u6b65\u7528\u6237\u4fe1\u606f\u7f51\u7edc\u8bf7\u6c42\u5931\u8d25")
                IapInfo.logger.info("\u7ed3\u675f\u540c\u6b65\u7528\u6237\u4fe1\u606f")
                result?.invoke(null)
            }
        })
    }

    /**
     * Runs synchronously and lets IOException from execute reach the caller. A missing service
     * gives Pair(null, null), and a missing body gives null for both the data and the message.
     */
    @Throws(IOException::class)
    fun requestVerifyPurchaseOrder(purchaseInfo: PurchaseInfo): Pair<IapVerifyOrderResponse?, String?> {
        val requestBody = createVerifyOrderRequestBody(purchaseInfo)
        val res = service?.verifyPurchaseOrder(IapInfo.defaultRequestParams, requestBody)?.execute()
        return Pair(res?.body()?.data, res?.body()?.msg)
    }

    /**
     * Verifies a stored failed order again; returns true when the server reports it as valid.
     */
    suspend fun retryFailedOrder(orderInfo: String): Boolean {
        // An empty string or one that cannot be parsed into PurchaseInfo counts as not verified,
        // so the caller keeps it stored.
        if (TextUtils.isEmpty(orderInfo)) return false
        val obj = GsonUtil.parseObject(orderInfo, PurchaseInfo::class.java)
            ?: return false
        IapInfo.logger.info("\u5931\u8d25\u8ba2\u5355\u6821\u9a8c orderId:${obj.orderId}")
        val requestBody = createVerifyOrderRequestBody(obj)
        return try {
            val res =
                service?.verifyPurchaseOrder(IapInfo.defaultRequestParams, requestBody)
                    ?.execute() ?: return false
            if (!res.isSuccessful || res.body() == null) {
                IapInfo.sendEvent(
                    "IAPRetryFailedOrderNetworkError",
                    "orderId",
                    obj.orderId
                )
                IapInfo.logger.info("\u5931\u8d25\u8ba2\u5355\u6821\u9a8c\u5931\u8d25:\u7f51\u7edc\u8bf7\u6c42\u5931\u8d25 orderId:${obj.orderId} ")
                false
            } else if (res.body()!!.data!!.validOrder) {
                // The success event and logPurchase run on the main thread, while the network call
                // above stays on the caller's dispatcher.
                withContext(Dispatchers.Main) {
                    IapInfo.sendEvent(
                        "IAPRetryFailedOrderSuccess", "orderId",
                        obj.orderId
                    )
                    Billing.getInstance().logPurchase(obj, "retryFailedOrder")
                }
                IapInfo.logger.info("\u5931\u8d25\u8ba2\u5355\u6821\u9a8c\u6210\u529f:\u6709\u6548\u8ba2\u5355 orderId:${obj.orderId}")
                true
            } else {
                IapInfo.sendEvent(
                    "IAPRetryFailedOrderInvalidOrder",
                    "orderId",
                    obj.orderId
                )
                IapInfo.logger.info("\u5931\u8d25\u8ba2\u5355\u6821\u9a8c\u5931\u8d25:\u65e0\u6548\u8ba2\u5355 orderId:${obj.orderId}")
                false
            }
        } catch (e: Exception) {
            // Any exception, including one from execute, is reported and yields false, so the
            // order is kept for another try.
            IapInfo.sendEvent(
                "IAPRetryFailedOrderException", "orderId",
                obj.orderId
            )
            IapInfo.logger.info("\u5931\u8d25\u8ba2\u5355\u6821\u9a8c\u53d1\u751f\u5f02\u5e38: orderId:${obj.orderId} ${e.message}")
            false
        }
    }
}
