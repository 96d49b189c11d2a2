/*
 * Coordinates Google Play billing for the app as one shared object: configuration stores the SKU
 * list, initialises IapInfo, marks the config ready and starts the first connection. Callers
 * register callbacks keyed by a page or source name in concurrent maps. initBillingClient either
 * runs them at once or waits for billingCallback, which receives connection, product, purchase and
 * order-query events, fans them out to those maps and caches products and orders. Purchases and
 * restored orders are checked with the server on IO coroutines, and results return on the main
 * dispatcher. configuration must succeed first; until then every setup attempt reports failure.
 */
package com.android.library.common.billinglib.data

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

import androidx.fragment.app.FragmentActivity

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.library.common.billinglib.Billing
import com.android.library.common.billinglib.BillingCallback
import com.android.library.common.billinglib.BillingUtil
import com.android.library.common.billinglib.DefaultStorage
import com.android.library.common.billinglib.DioInfo
import com.android.library.common.billinglib.IapEvent
import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.IapResultChanged
import com.android.library.common.billinglib.IapStorage
import com.android.library.common.billinglib.ProductInfo
import com.android.library.common.billinglib.PurchaseInfo
import com.android.library.common.billinglib.R
import com.android.library.common.billinglib.SkuInfo
import com.android.library.common.billinglib.loading.IapLoadingDialog
import com.android.library.common.billinglib.toast.ToastWrapper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.cydelor.common.utils.DebugUtils
import com.cydelor.common.utils.NetworkUtils

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 描述: 谷歌支付管理类
 */
object BillingManager {
    private const val TAG = "BillingManager"
    private const val GRADEREQUESTFAIL = -101
    private const val SETUPFAILED = -102
    private const val UNKNOW = -100

    /**
     * Obtained once from Billing.getInstance(); its isReady gates connecting, purchasing and
     * querying throughout this object.
     */
    internal val mBillingClient = Billing.getInstance()

    /**
     * Null until configuration copies the caller's list in; passed to startConnect and used by
     * verifyPurchaseInfoByService to pick the verification path.
     */
    private var skuInfoList: List<SkuInfo>? = null

    /**
     * 是否为VIP
     */
    private var vip = false

    /**
     * Set true only by configuration after IapInfo is initialised; while false, initBillingClient
     * fails every registered setup callback.
     */
    @Volatile
    private var isConfigReady = false

    /**
     * Lets registerLifecycleCallback add lifecycleCallback to the Application at most once.
     */
    @Volatile
    private var everRegisterActivityLifecycleCallbacks = false

    /**
     * Set when a connection attempt ends without a ready client; nothing here sets it back, so
     * later initBillingClient calls fail at once instead of reconnecting.
     */
    private var mBillingClientDisconnect = false

    /**
     * ConcurrentHashMap rejects null values, so null setup callbacks are replaced with this no-op
     * before being stored.
     */
    private val emptySetupBlock: () -> Unit = {}

    /**
     * No-op stored in place of a null purchase block for the same reason as emptySetupBlock.
     */
    private val emptyPurchaseResultBlock: (BillingResult?, Purchase?, PurchaseInfo?) -> Unit = { _, _, _ -> }

    /** 结束客户端连接初始化后的回调 */
    private var clientSetupFinishBlockMap: MutableMap<String, (() -> Unit)?> = ConcurrentHashMap()

    /** 结束客户端连接初始化失败后，调用失败回调 */
    private var clientSetupFailedBlockMap: MutableMap<String, (() -> Unit)?> = ConcurrentHashMap()

    /** Key:调用页面名;Value:回调 */
    private var purchaseResultBlockMap: MutableMap<String, (((BillingResult?, Purchase?, PurchaseInfo?) -> Unit)?)> =
        ConcurrentHashMap()

    /** 商品查询结束回调 */
    internal var productDetailsQueryFinishBlockMap: MutableMap<String, (((List<ProductInfo>?) -> Unit)?)> =
        ConcurrentHashMap()

    /** 查询订单结束回调 */
    private var purchaseQueryFinishBlockMap: MutableMap<String, (((List<PurchaseInfo>?) -> Unit)?)> =
        ConcurrentHashMap()

    /** 商品信息表 */
    private var productInfoMap: MutableMap<String, ProductInfo> = ConcurrentHashMap()

    // 仅保存内购和订阅信息
    private var purchaseInfoList: MutableList<PurchaseInfo> = Collections.synchronizedList(mutableListOf())

    /**临时保存已查询的订单信息*/
    internal var cachedPurchaseInfoList: MutableList<PurchaseInfo> = Collections.synchronizedList(mutableListOf())

    /** 会员态变化列表 */
    private val iapResultChangedList = Collections.synchronizedList(mutableListOf<IapResultChanged>())

    /**
     * Passed to IapInfo.init; records the VIP flag, then forwards the change to every registered
     * listener, newest first because registerIapResultChanged inserts at index 0.
     */
    private val iapResultChanged = object : IapResultChanged {
        override fun onIapResultChanged(iapResult: IapResult, purchaseInfo: PurchaseInfo?) {
            vip = iapResult.isVip
            IapInfo.logger.debug("onIapResultChanged:$iapResult, purchaseInfo:$purchaseInfo")
            iapResultChangedList.forEach {
                it.onIapResultChanged(iapResult, purchaseInfo)
            }
        }
    }

    // 页面销毁时清理该页面注册的回调
    private val lifecycleCallback = LifecycleCallback()

    /**
     * Drops every callback stored under exactly this key; queryProduct stores under key(activity),
     * while other methods use the caller's openFrom or the default "defaultInit".
     */
    internal fun clearTargetContext(openFrom: String) {
        purchaseResultBlockMap.remove(openFrom)
        clientSetupFinishBlockMap.remove(openFrom)
        clientSetupFailedBlockMap.remove(openFrom)
        productDetailsQueryFinishBlockMap.remove(openFrom)
        purchaseQueryFinishBlockMap.remove(openFrom)
    }

    /**
     * Checks run in a fixed order: Play services, then the callbacks are stored, then config,
     * ready client, earlier failure, network, and only then a new connection. restore,
     * buySkuDetails and queryProduct leave openFrom at "defaultInit", so a second such call before
     * setup completes replaces the first one's callbacks.
     */
    internal fun initBillingClient(
        activity: Context = IapInfo.context, openFrom: String = "defaultInit",
        setupFinishBlock: (() -> Unit)?, setupFailedBlock: (() -> Unit)?
    ) {
        // Reset so the reason describes only this attempt.
        clientSetupFailedBlockReason = ""
        if (!isGooglePlayServiceReady(activity)) {
            IapInfo.logger.debug("谷歌服务不可用 setupFailedBlock")
            IapInfo.iapEvent.onEvent("billing_google_service_not_available")
            clientSetupFailedBlockReason = "billing_google_service_not_available"
            // Invoked directly without being stored, so callbacks already waiting in the maps are
            // left untouched.
            setupFailedBlock?.invoke()
            return
        }
        clientSetupFinishBlockMap[openFrom] = setupFinishBlock ?: emptySetupBlock
        clientSetupFailedBlockMap[openFrom] = setupFailedBlock ?: emptySetupBlock
        // 初始化未完成
        if (!isConfigReady) {
            IapInfo.logger.debug("初始化未完成 traversFailedBlockMap")
            clientSetupFailedBlockReason = "isConfigReady.not()"
            // Fails every stored entry, including ones from other callers, then empties both setup
            // maps.
            traversSetupFailedBlockMap()
            return
        }
        // 已完成
        if (mBillingClient.isReady) {
            IapInfo.logger.debug("BillingClient已完成 traversFinishedBlockMap")
            // A ready client runs all waiting finish callbacks immediately without reconnecting.
            traversSetupFinishedBlockMap()
            return
        }
        // 未连接
        if (mBillingClientDisconnect) {
            IapInfo.sendEvent("IAP_price_error")
            IapInfo.logger.debug("谷歌商店未连接 traversFailedBlockMap")
            clientSetupFailedBlockReason = "mBillingClientDisconnect"
            traversSetupFailedBlockMap()
            return
        }
        // 无网络
        if (!NetworkUtils.isConnected(activity)) {
            IapInfo.sendEvent("IAP_no_Internet")
            IapInfo.logger.debug("网络连接失败 traversFailedBlockMap")
            clientSetupFailedBlockReason = "NetworkUtils.isConnected:false"
            traversSetupFailedBlockMap()
            return
        }
        // 开始连接
        registerLifecycleCallback(activity)
        mBillingClient.removeBillingCallback(billingCallback)
        // The outcome arrives in billingCallback.onConnectedResponse, which drains the stored
        // callbacks.
        mBillingClient.startConnect(activity, skuInfoList, billingCallback)
        IapInfo.logger.info("BillingClient请求连接")
    }


    /**
     * Written before failed callbacks run so they can read why; a failed connection reaching
     * onConnectedResponse leaves it empty, as reset at the start of the attempt.
     */
    var clientSetupFailedBlockReason = ""

    private fun isGooglePlayServiceReady(context: Context): Boolean {
        // Any result other than SUCCESS, such as missing or outdated services, counts as
        // unavailable.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) ==
                ConnectionResult.SUCCESS
    }

    /**
     * Uses the class name, so two instances of the same Activity class share a key and replace
     * each other's entries.
     */
    internal fun key(activity: Activity): String = activity.localClassName

    private val billingCallback: BillingCallback = object : BillingCallback {
        override fun onConnectedResponse(success: Boolean) {
            IapInfo.logger.debug("谷歌商店连接" + if (success) "成功" else "失败")
            // Readiness is judged by isReady, not by the success flag.
            val ready = mBillingClient.isReady
            if (ready) {
                IapInfo.sendEvent("billing_connect_success")
                IapInfo.logger.info("BillingClient已完成")
                // 已完成
                mBillingClient.syncProductInfo()
                traversSetupFinishedBlockMap()
            } else {
                mBillingClientDisconnect = true
                IapInfo.logger.info("BillingClient未完成")
                traversSetupFailedBlockMap()
            }
        }

        // Merges products into productInfoMap by productId, newer ones overwriting; callbacks are
        // not removed, so each later response calls them again, with null when no list arrived.
        override fun onProductDetailsResponse(productList: List<ProductInfo>?) {
            IapInfo.logger.debug("结束查询商品信息,商品数量:" + (productList?.size ?: 0) + ":谷歌商店返回")
            productList?.forEach {
                productInfoMap[it.productId] = it
            }

            productDetailsQueryFinishBlockMap.forEach { (_, callback) ->
                callback?.invoke(productList)
            }
        }

        // A null BillingResult tells purchase blocks the purchase succeeded; purchaseProduct keeps
        // at most one block in the map.
        override fun onPurchaseSuccess(purchaseInfo: PurchaseInfo) {
            IapInfo.logger.info("购买成功: " + purchaseInfo.purchase)
            mBillingClient.setEventAdjustSubsId(IapInfo.purchaseAdjustId)
            purchaseResultBlockMap.forEach { (_, block) ->
                block?.invoke(null, purchaseInfo.purchase, purchaseInfo)
            }
        }

        override fun onPurchaseFailed(billingResult: BillingResult) {
            IapInfo.logger.info("购买失败: $billingResult")
            // USER_CANCELED only changes the log line; every failure reaches the blocks as
            // (billingResult, null, null).
            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.USER_CANCELED -> {
                    IapInfo.logger.debug("取消购买")
                }

                else -> {
                    IapInfo.logger.debug("购买失败,code:${billingResult.responseCode}, msg:${billingResult.debugMessage}")
                }
            }
            purchaseResultBlockMap.forEach { (_, block) ->
                block?.invoke(billingResult, null, null)
            }
        }

        override fun onQueryPurchasedResponse(purchaseList: List<PurchaseInfo>?) {
            IapInfo.logger.debug(
                "结束查询已购订单," +
                        "已查到:${purchaseList?.size ?: 0}个订单"
            )
            purchaseList?.forEach {
                IapInfo.logger.debug("$it")
            }
            // A null list keeps the previous orders, while an empty list clears them; callbacks
            // receive the list as given either way.
            purchaseList?.apply {
                purchaseInfoList.clear()
                purchaseInfoList.addAll(this)
            }
            purchaseQueryFinishBlockMap.forEach { (_, callback) ->
                callback?.invoke(purchaseList)
            }
        }
    }

    /**
     * Does nothing if the client is not ready; callers reach it only after setup has finished.
     */
    internal fun purchaseProduct(
        openFrom: String, skuId: String,
        activity: FragmentActivity, strategy: IapGradeStrategy?,
        block: ((BillingResult?, Purchase?, PurchaseInfo?) -> Unit)?
    ) {
        if (!mBillingClient.isReady) {
            IapInfo.logger.info("mBillingClient未完成")
            return
        }
        // Cleared first so only this caller receives the next purchase result.
        purchaseResultBlockMap.clear()
        purchaseResultBlockMap[openFrom] = block ?: emptyPurchaseResultBlock
        // Only products already fetched into productInfoMap can be bought; otherwise it returns
        // with the block registered but no purchase launched.
        val product = productInfoMap[skuId]
        if (product == null) {
            IapInfo.logger.info("购买失败:无法获取商品信息")
            return
        }
        IapInfo.logger.info("开始购买商品:$product")
        // The result arrives asynchronously in onPurchaseSuccess or onPurchaseFailed.
        mBillingClient.launchPurchase(activity, skuId, strategy)
    }

    private fun purchaseResultBlockCallback(
        openFrom: String, productId: String,
        startVerify: () -> Unit,
        verifyFinish: (PurchaseInfo?) -> Unit,
        verifyFailed: (PurchaseInfo?) -> Unit,
        purchaseFailed: ((Int?) -> Unit)?
    ): (BillingResult?, Purchase?, PurchaseInfo?) -> Unit {
        return { billingResult, _, purchaseInfo ->
            if (billingResult != null || purchaseInfo == null) {
                IapInfo.logger.info("购买失败 productId:$productId")
                purchaseFailed?.invoke(billingResult?.responseCode ?: UNKNOW)
            } else {
                startVerify()
                // 购买成功后到服务器校验订单
                GlobalScope.launch(Dispatchers.IO) {
                    val verified = verifyPurchaseInfoByService(purchaseInfo, openFrom)
                    withContext(Dispatchers.Main) {
                        if (verified) verifyFinish(purchaseInfo) else verifyFailed(purchaseInfo)
                    }
                }
            }
        }
    }

    /**
     * If the client is not ready the callback is never stored or called; otherwise it replaces any
     * earlier entry for openFrom and stays after firing.
     */
    internal fun queryPurchasedSubsProduct(openFrom: String, callback: ((List<PurchaseInfo>?) -> Unit)?) {
        if (!mBillingClient.isReady) {
            IapInfo.logger.debug("查询已购订单失败: BillingClient未完成")
            return
        }
        IapInfo.logger.debug("开始查询已购订单")
        purchaseQueryFinishBlockMap[openFrom] = callback
        // Results return through onQueryPurchasedResponse, which updates purchaseInfoList and
        // calls every stored query callback.
        mBillingClient.syncPurchaseList()
    }

    // ********************** 注册生命周期监听 ***********************
    private fun registerLifecycleCallback(context: Context) {
        // A Context that is neither an Activity nor an Application registers nothing and leaves
        // the flag false, so a later call with an Activity can still register.
        if (everRegisterActivityLifecycleCallbacks) return
        if (context is Activity) {
            context.application.registerActivityLifecycleCallbacks(lifecycleCallback)
            everRegisterActivityLifecycleCallbacks = true
        }
        if (context is Application) {
            context.registerActivityLifecycleCallbacks(lifecycleCallback)
            everRegisterActivityLifecycleCallbacks = true
        }
    }

    /**
     * 释放所有回调
     */
    private fun release() {
        purchaseResultBlockMap.clear()
        clientSetupFailedBlockMap.clear()
        clientSetupFinishBlockMap.clear()
        productDetailsQueryFinishBlockMap.clear()
        purchaseQueryFinishBlockMap.clear()
        mBillingClient.removeBillingCallback(billingCallback)
    }

    // ********************* 恢复购买辅助函数 *****************
    private suspend fun requestServerRestore(purchaseInfo: PurchaseInfo, from: String): Boolean {
        // Returns false when the order id is null or empty or the server gives no response; on a
        // response it reports, consumes, updates membership, marks the order complete and returns
        // the current vip flag.
        val orderId = purchaseInfo.orderId
        IapInfo.logger.info("开始请求服务器恢复订单 orderId:$orderId")
        if (orderId.isNullOrEmpty()) {
            IapInfo.logger.info("请求服务器恢复订单 订单为空")
            return false
        }
        var result: Boolean? = null
        // A null response means the request failed and falls through to the false result below.
        val restoreRsp: IapOrderRestoreResponse? = BillingServerManager.instance.requestRestoreOrder(
            orderId,
            purchaseInfo.purchaseToken, purchaseInfo.productId, IapInfo.userId
        )
        if (restoreRsp != null) {
            val params = mapOf(
                "isVip" to restoreRsp.vip.toString(),
                "expireTime" to restoreRsp.expireTime.toString(),
                "validOrder" to restoreRsp.validOrder.toString(),
                "validOrderType" to restoreRsp.validOrderType.toString(),
                "productId" to restoreRsp.productId.toString()
            )
            IapInfo.sendEvent(from, params)

            // 消耗
            Billing.getInstance().consumePurchase(purchaseInfo) {}

            val iapResult = restoreRsp.toIapSyncUserInfoResponse()
            IapInfo.logger.debug("onIapResultChanged回调来源:请求服务器恢复订单")
            // Skipped when IapInfo has no listener; IapInfo.iapResult is updated either way.
            IapInfo.iapResultChanged?.onIapResultChanged(iapResult, purchaseInfo)
            IapInfo.iapResult = iapResult
            IapInfo.sendEvent("IAPVipServerRestore", params)
            BillingServerManager.instance.requestCompleteOrder(purchaseInfo.orderId)
            IapInfo.logger.info("结束请求服务器恢复订单:订单 orderId:$orderId")
            result = vip
        }
        if (result == null) {
            IapInfo.logger.info("结束请求服务器恢复订单:请求失败 orderId:$orderId")
            result = false
        }
        return result
    }

    /**
     * The loading dialog appears only after setup succeeds and closes when the order query
     * returns; setup failure shows a network-error toast instead.
     */
    internal fun restore(
        activity: FragmentActivity, isCancelable: Boolean,
        openFrom: String = "default",
        restoreFailedBlock: (() -> Unit)? = null,
        queryFinishBlock: ((List<PurchaseInfo>?) -> Unit)? = null,
        needRequestServerBlock: (() -> Unit)? = null
    ) {
        initBillingClient(
            activity,
            setupFinishBlock = {
                val loading = IapLoadingDialog(activity)
                loading.setCancelable(isCancelable)
                loading.show()
                queryPurchasedSubsProduct(openFrom) { purchaseList ->
                    loading.dismiss()
                    // The caller sees the raw list before the cache is replaced.
                    queryFinishBlock?.invoke(purchaseList)
                    cachedPurchaseInfoList.clear()
                    // This cache is what retryFailedOrder searches by orderId; a null list leaves
                    // it empty.
                    purchaseList?.let { cachedPurchaseInfoList.addAll(it) }
                    if (cachedPurchaseInfoList.isNotEmpty()) {
                        // Fired only when at least one order was found, signalling that server
                        // restoration is worth requesting.
                        needRequestServerBlock?.invoke()
                    }
                }
            },
            setupFailedBlock = {
                ToastWrapper.showLongToast(activity, R.string.str_network_error)
                restoreFailedBlock?.invoke()
            }
        )
    }

    /**
     * Runs every failed callback, then clears both maps, so each registered pair fires at most
     * once per setup outcome.
     */
    private fun traversSetupFailedBlockMap() {
        clientSetupFailedBlockMap.forEach { (_, block) ->
            block?.invoke()
        }
        clientSetupFailedBlockMap.clear()
        clientSetupFinishBlockMap.clear()
    }

    /**
     * Mirror of the failed traversal: finish callbacks run, then both maps are emptied.
     */
    private fun traversSetupFinishedBlockMap() {
        clientSetupFinishBlockMap.forEach { (_, block) ->
            block?.invoke()
        }
        clientSetupFailedBlockMap.clear()
        clientSetupFinishBlockMap.clear()
    }

    /**
     * 追加商品id，追加成功时清空已查询的商品信息缓存
     */
    fun appendSkuInfoList(skuList: List<SkuInfo>) {
        // Clearing the cache makes the next queryProduct fetch again, so newly added ids are
        // included.
        if (Billing.getInstance().appendSkuList(skuList)) {
            IapInfo.logger.debug("新增商品id成功，清空已查询商品信息缓存")
            productInfoMap.clear()
        }
    }

    fun retryFailedOrder(
        activity: FragmentActivity,
        orderId: String,
        openFrom: String,
        verifyFinish: (PurchaseInfo?) -> Unit,
        verifyFailed: () -> Unit,
        needLoading: Boolean = true
    ) {
        // The dialog is created on the calling thread before the coroutine starts.
        val loading: IapLoadingDialog?
        if (needLoading) {
            loading = IapLoadingDialog(activity)
            loading.show()
        } else {
            loading = null
        }
        val dismissLoading: () -> Unit = { loading?.dismiss() }
        GlobalScope.launch(Dispatchers.IO) {
            // Iterating a synchronizedList needs an explicit lock on the list itself.
            val purchaseInfo = synchronized(cachedPurchaseInfoList) {
                cachedPurchaseInfoList.firstOrNull { it.orderId == orderId }
            }
            // Short-circuits, so no server request is made when no cached order matches; an
            // unknown orderId ends in verifyFailed.
            val restored = purchaseInfo != null && requestServerRestore(purchaseInfo, openFrom)
            withContext(Dispatchers.Main) {
                dismissLoading()
                if (restored && purchaseInfo != null) verifyFinish(purchaseInfo) else verifyFailed()
            }
        }
    }

    /**
     * @param skuId:要购买的商品id
     * @param verifyFinish:验证完成的回调
     */
    fun buySkuDetails(
        activity: FragmentActivity, skuId: String, openFrom: String,
        verifyFinish: ((PurchaseInfo?) -> Unit), verifyFailed: ((PurchaseInfo?) -> Unit),
        purchaseFailedBlock: ((Int?) -> Unit)? = null,
        needLoading: Boolean = true, grade: IapGrade? = null,
    ) {
        // Without network it shows a toast and returns without calling any of the callbacks.
        if (!NetworkUtils.isConnected(activity)) {
            ToastWrapper.showLongToast(activity, R.string.str_network_error)
            return
        }
        // The setup callbacks are objects of those two classes passed where function types are
        // expected; setup runs under the default "defaultInit" key.
        initBillingClient(
            activity,
            setupFinishBlock = BuySkuDetailsAction(
                needLoading, activity, grade, skuId, openFrom, verifyFinish, verifyFailed, purchaseFailedBlock
            ),
            setupFailedBlock = BuySkuSetupFailedAction(purchaseFailedBlock, skuId)
        )
    }

    /**
     * 恢复购买记录
     * @param openFrom：请求来源
     */
    fun restorePurchases(
        activity: FragmentActivity, openFrom: String,
        queryFinishCallback: ((List<PurchaseInfo>?) -> Unit)? = null,
        restoreFailedCallback: (() -> Unit)? = null,
        needRequestServerCallback: (() -> Unit)? = null
    ) {
        // restore takes the failure callback before the query callback, so the arguments are
        // reordered here; the dialog is non-cancelable.
        restore(activity, false, openFrom, restoreFailedCallback, queryFinishCallback, needRequestServerCallback)
    }

    /**
     * 配置Iap配置项
     * @param userId : 用于请求服务器、绑定相关订阅时调用
     * @return 如果返回false,请重新触发该调用;如果返回true,则配置成功
     */
    fun configuration(
        context: Context, skuList: List<SkuInfo>,
        userId: String, dioInfo: DioInfo,
        iapEvent: IapEvent, iStorage: IapStorage? = null
    ): Boolean {
        // A false result means nothing was configured and the call should be repeated.
        if (userId.isEmpty()) {
            IapInfo.logger.debug("userId不能为空:$userId")
            return false
        }
        if (!NetworkUtils.isConnected(context)) {
            IapInfo.logger.debug("无网络连接")
            return false
        }
        // 初始化参数
        skuInfoList = mutableListOf<SkuInfo>().apply {
            addAll(skuList)
        }
        // Must come before initBillingClient, whose default context is IapInfo.context.
        IapInfo.init(
            context, userId, dioInfo, iapEvent,
            iStorage ?: DefaultStorage(context), iapResultChanged
        )
        Billing.getInstance().let {
            it.setDebug(DebugUtils.isDebug())
            it.setHost(dioInfo.host)
            it.setFirebaseId(userId)
        }
        // Set before the connection call so initBillingClient passes its config check.
        isConfigReady = true
        // Null blocks become no-ops under "defaultInit", so this attempt only warms the
        // connection.
        initBillingClient(setupFinishBlock = null, setupFailedBlock = null)
        // 同步会员信息
        BillingServerManager.instance.requestSyncUserInfo(userId, null)
        IapInfo.sendEvent("billing_configuration_success")
        return true
    }

    /**
     * 根据skuId获取商品信息
     * 调用该方法前，请先调用[queryProduct]方法获取商品信息
     * @param skuId:商品id
     * @return 返回商品信息
     */
    fun getProductInfoById(skuId: String): ProductInfo? = productInfoMap[skuId]

    /**
     * 获取所有商品信息
     * @return 返回商品信息
     */
    fun getAllProductInfoMap(): Map<String, ProductInfo> {
        // Returns the live map, not a copy, so callers see later updates and clears.
        return productInfoMap
    }

    /**
     * 获取所的订阅和内购查询结果
     * */
    fun getAllPurchaseInfo(): List<PurchaseInfo> {
        // Returns the synchronized list itself; callers iterating it must lock on it.
        return purchaseInfoList
    }

    /**
     *  查询商品
     *  @param activity:页面
     *  @param callback:查询完成
     */
    fun queryProduct(
        activity: FragmentActivity,
        callback: ((List<ProductInfo>?) -> Unit)
    ) {
        // A non-empty cache answers at once; otherwise the callback is stored under key(activity),
        // stays there and is called again by every later product response.
        initBillingClient(
            activity,
            setupFinishBlock = {
                if (productInfoMap.isNotEmpty()) {
                    callback(productInfoMap.values.toList())
                } else {
                    productDetailsQueryFinishBlockMap[key(activity)] = callback
                    mBillingClient.syncProductInfo()
                }
            },
            setupFailedBlock = { callback(null) }
        )
    }

    /**
     * 到服务器校验订单
     * @param purchaseInfo：查询订单获取到的数据或者回调的数据
     * @return 校验是否通过
     */
    suspend fun verifyPurchaseInfoByService(
        purchaseInfo: PurchaseInfo,
        from: String
    ): Boolean {
        // 服务器校验
        if (!BillingUtil.isInappCmType(skuInfoList, purchaseInfo.productId)) {
            // When BillingUtil.isInappCmType is false for this product, verification is the server
            // restore path.
            return requestServerRestore(purchaseInfo, from)
        }
        // 普通订单支付回传
        var verified = CreditsGrantUtils.requestVerifyPurchaseOrder(purchaseInfo)
        // Only the log line runs on Main; the caller's dispatcher is restored before returning.
        withContext(Dispatchers.Main) {
            IapInfo.logger.info("结束校验订单 orderId:${purchaseInfo.orderId}, from:$from, result:$verified")
        }
        return verified
    }

    /** 获取当前VIP 状态 */
    fun isVip() = vip

    /** 查看当前Billing是否是就绪可用状态 */
    fun isReady() = Billing.getInstance().isReady

    /** 查看是否完成过一次配置 */
    fun isEverConfigReady() = isConfigReady
    /**
     * Duplicates, judged by equals, are ignored; new listeners go first so they are notified
     * first.
     */
    fun registerIapResultChanged(iapResultChanged: IapResultChanged) {
        if (!iapResultChangedList.contains(iapResultChanged)) {
            iapResultChangedList.add(0, iapResultChanged)
        }
    }

    fun unRegisterIapResultChanged(iapResultChanged: IapResultChanged) {
        // Removing a listener that was never registered has no effect.
        iapResultChangedList.remove(iapResultChanged)
    }
}
