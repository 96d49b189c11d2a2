/*
 * Wraps one BillingClient in a process-wide singleton and passes every result to all registered
 * callbacks. The calls have an order. startConnect creates the client, adds callbacks and
 * products, and connects. syncProductInfo then fills skuDetails, which launchPurchase,
 * toPurchaseInfo and the consume step read. The store answers a launched flow later through
 * onPurchasesUpdated. Purchases are reported as PurchaseInfo built from the cached details, so
 * price and revenue are known only for products whose details were already fetched.
 */
package com.android.library.common.billinglib

import android.app.Activity
import android.content.Context
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.library.common.billinglib.data.IapGradeStrategy
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * The library's one connection to Google Play Billing: it connects, reads the configured
 * products' details, runs the purchase flow, reads the owned purchases and consumes or acknowledges
 * them, and hands every answer to the registered [BillingCallback]s as ProductInfo/PurchaseInfo.
 */
class Billing private constructor() : PurchasesUpdatedListener {

    companion object {
        /**
         * Created when the class is first used. Every caller shares this one object, with its
         * client, callbacks and caches.
         */
        private val instance = Billing()

        @JvmStatic
        fun getInstance(): Billing = instance
    }

    private var client: BillingClient? = null
    /**
     * Copy-on-write lists let a callback be added or removed while the callbacks are being
     * notified.
     */
    private val callbacks = CopyOnWriteArrayList<BillingCallback>()
    private val skuList = CopyOnWriteArrayList<SkuInfo>()
    /**
     * Details by product id from the product queries. A purchase can only be launched for an id
     * found here.
     */
    private val skuDetails = ConcurrentHashMap<String, SkuDetails>()
    private var host: String = ""

    /** The upgrade token of the running purchase flow, sent with its order. */
    private var gradeToken: String = ""
    private var eventAdjustSubsId: String? = null

    var currentFirebaseId: String? = null
        private set
    var adjustAdId: String? = null
    val currentAdjustAdId: String? get() = adjustAdId

    val isReady: Boolean get() = client?.isReady == true

    fun setDebug(debug: Boolean) {
        IapInfo.logger.setLogLevel(if (debug) LogLevel.DEBUG else LogLevel.INFO)
    }

    fun setHost(host: String) {
        this.host = host
    }

    fun setFirebaseId(id: String?) {
        currentFirebaseId = id
    }

    fun setEventAdjustSubsId(id: String?) {
        eventAdjustSubsId = id
    }

    /** Adds the products not yet known; true when there was one. */
    fun appendSkuList(list: List<SkuInfo>): Boolean {
        // Duplicates are judged by productId alone. An entry whose id is already known is dropped
        // even when its type differs.
        val added = list.filter { sku -> skuList.none { it.productId == sku.productId } }
        skuList.addAll(added)
        return added.isNotEmpty()
    }

    fun removeBillingCallback(callback: BillingCallback) {
        callbacks.remove(callback)
    }

    fun startConnect(context: Context, skus: List<SkuInfo>?, callback: BillingCallback) {
        callbacks.addIfAbsent(callback)
        skus?.let { appendSkuList(it) }
        // The client is built once and reused, so later calls only reconnect it. Its listener is
        // this object, so purchase results come back through onPurchasesUpdated.
        val billingClient = client ?: BillingClient.newBuilder(context.applicationContext ?: context)
            .setListener(this).enablePendingPurchases().build().also { client = it }
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val ok = billingResult.responseCode == BillingClient.BillingResponseCode.OK
                // A failed setup and a lost connection are both reported as false, and nothing
                // here retries.
                callbacks.forEach { it.onConnectedResponse(ok) }
            }

            override fun onBillingServiceDisconnected() {
                callbacks.forEach { it.onConnectedResponse(false) }
            }
        })
    }

    /** Asks the store for the configured products of both types and reports them together. */
    fun syncProductInfo() {
        val billingClient = client ?: return
        val types = listOf(BillingClient.SkuType.SUBS, BillingClient.SkuType.INAPP)
        val found = Collections.synchronizedList(mutableListOf<ProductInfo>())
        // pending counts the two queries still out. The callbacks are told only once, by whichever
        // answer brings it to zero, and they get the products of both types. A null list still
        // counts down, so one failed type leaves only the other type's products.
        val pending = AtomicInteger(types.size)
        types.forEach { type ->
            val params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList.filter { it.type == type }.map { it.productId }).setType(type).build()
            billingClient.querySkuDetailsAsync(params) { _, list ->
                list?.forEach {
                    skuDetails[it.sku] = it
                    found.add(ProductInfo(it.sku, type, it.price, it.priceAmountMicros, it.priceCurrencyCode))
                }
                if (pending.decrementAndGet() == 0) {
                    // Copied under the list's lock so the callbacks get a fixed snapshot.
                    val products = synchronized(found) { found.toList() }
                    callbacks.forEach { it.onProductDetailsResponse(products) }
                }
            }
        }
    }

    /** Reads the purchases the user owns, of both types. */
    fun syncPurchaseList() {
        val billingClient = client ?: return
        // Both types are read in turn on the calling thread and joined, subscriptions first. A
        // null list counts as empty.
        val purchases = listOf(BillingClient.SkuType.SUBS, BillingClient.SkuType.INAPP).flatMap {
            billingClient.queryPurchases(it).purchasesList.orEmpty()
        }.map { toPurchaseInfo(it) }
        callbacks.forEach { it.onQueryPurchasedResponse(purchases) }
    }

    /** Starts the store's purchase flow; a strategy with a token turns it into a subscription change. */
    fun launchPurchase(activity: Activity, skuId: String, strategy: IapGradeStrategy?) {
        val details = skuDetails[skuId]
        val billingClient = client
        // Without a client or fetched details no flow starts. The failure is reported as
        // ITEM_UNAVAILABLE through the usual purchase-failed path.
        if (details == null || billingClient == null) {
            val result = BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE).setDebugMessage("no details of $skuId").build()
            callbacks.forEach { it.onPurchaseFailed(result) }
            return
        }
        val params = BillingFlowParams.newBuilder().setSkuDetails(details)
        if (strategy != null && strategy.isValid) {
            params.setSubscriptionUpdateParams(
                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldSkuPurchaseToken(strategy.token).setReplaceSkusProrationMode(strategy.model).build()
            )
        }
        // Stored before the flow starts so that toPurchaseInfo can put it on the purchases this
        // flow returns. A purchase without a strategy resets it to an empty string.
        gradeToken = strategy?.token ?: ""
        val result = billingClient.launchBillingFlow(activity, params.build())
        // Only a refused launch is reported here. The outcome of a flow that did open arrives
        // later in onPurchasesUpdated.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            callbacks.forEach { it.onPurchaseFailed(result) }
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            // Each purchase in the batch is reported separately. Any code other than OK, including
            // a user cancel, goes to onPurchaseFailed once.
            purchases.forEach { purchase ->
                val info = toPurchaseInfo(purchase)
                callbacks.forEach { it.onPurchaseSuccess(info) }
            }
        } else {
            callbacks.forEach { it.onPurchaseFailed(billingResult) }
        }
    }

    /** Consumes a consumable product, acknowledges any other purchase not yet acknowledged. */
    fun consumePurchase(purchaseInfo: PurchaseInfo, block: (BillingResult) -> Unit) {
        val billingClient = client
        val purchase = purchaseInfo.purchase
        if (billingClient == null || purchase == null) return
        // Products that the configured list marks as consumable are consumed so they can be bought
        // again. Other purchases are only acknowledged. An already acknowledged purchase gets no
        // store call, and block is not run.
        if (BillingUtil.isInappCmType(skuList, purchaseInfo.productId)) {
            billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()) { result, _ ->
                block(result)
            }
        } else if (!purchase.isAcknowledged) {
            billingClient.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            ) { block(it) }
        }
    }

    /** Records a verified purchase: an event with its revenue, and the Adjust event when one is set. */
    fun logPurchase(purchaseInfo: PurchaseInfo, from: String) {
        IapInfo.sendEvent(
            "IAPLogPurchase", mapOf(
                "productId" to purchaseInfo.productId, "orderId" to purchaseInfo.orderId, "from" to from,
                "revenue" to purchaseInfo.revenue.toString(), "currency" to purchaseInfo.currency
            )
        )
        // The Adjust event is sent only when an id was set and is not empty.
        eventAdjustSubsId?.takeIf { it.isNotEmpty() }?.let {
            Adjust.trackEvent(AdjustEvent(it).apply {
                setRevenue(purchaseInfo.revenue, purchaseInfo.currency)
                setOrderId(purchaseInfo.orderId)
            })
        }
    }

    /**
     * Example: details with priceAmountMicros 4990000 give revenue 4.99. With no cached details
     * for the product, currency and price are empty and revenue is 0.0. ifBuyOut is true only for
     * one-time products.
     */
    private fun toPurchaseInfo(purchase: Purchase): PurchaseInfo {
        val details = skuDetails[purchase.sku]
        return PurchaseInfo(
            purchase = purchase,
            orderId = purchase.orderId,
            productId = purchase.sku,
            purchaseToken = purchase.purchaseToken,
            purchaseTime = purchase.purchaseTime,
            currency = details?.priceCurrencyCode ?: "",
            price = details?.price ?: "",
            revenue = (details?.priceAmountMicros ?: 0L) / 1_000_000.0,
            ifBuyOut = details?.type == BillingClient.SkuType.INAPP,
            token = gradeToken,
            quantity = purchase.quantity
        )
    }
}
