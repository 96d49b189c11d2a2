package com.android.library.common.billinglib

import android.content.Context
import android.util.Log
import com.android.library.common.billinglib.data.IapResult
import com.android.library.common.billinglib.gson.GsonUtil
import org.json.JSONArray

/**
 * The billing library's configuration (set once by BillingManager.configuration) and its shared
 * state: the user, the server host, the event sink, the last VIP result and the stored orders whose
 * server verification failed, which are retried after the next user sync.
 */
object IapInfo {
    private const val KEY_FAILED_ORDERS = "iap_failed_orders"

    lateinit var context: Context
        private set
    var userId: String = ""
        private set
    lateinit var dioInfo: DioInfo
        private set
    var iapEvent: IapEvent = object : IapEvent {
        override fun onEvent(name: String, params: Map<String, String>) {}
    }
        private set
    private var storage: IapStorage? = null
    var iapResultChanged: IapResultChanged? = null
        private set

    /** The last VIP state the billing server reported. */
    @Volatile
    var iapResult: IapResult? = null

    /** The Adjust event token of a subscription purchase, when the app sets one. */
    var purchaseAdjustId: String? = null

    val host: String get() = dioInfo.host
    val defaultRequestParams: Map<String, String> get() = dioInfo.defaultRequestParams

    val logger: ILogger = object : ILogger {
        private var level = LogLevel.INFO
        override fun info(msg: String) = write(Log.INFO, msg)
        override fun debug(msg: String) = write(Log.DEBUG, msg)
        override fun setLogLevel(logLevel: LogLevel) {
            level = logLevel
        }

        private fun write(priority: Int, msg: String) {
            if (priority >= level.androidLogLevel) Log.println(priority, "IapInfo", msg)
        }
    }

    fun init(
        context: Context, userId: String, dioInfo: DioInfo, iapEvent: IapEvent,
        storage: IapStorage, iapResultChanged: IapResultChanged
    ) {
        this.context = context.applicationContext ?: context
        this.userId = userId
        this.dioInfo = dioInfo
        this.iapEvent = iapEvent
        this.storage = storage
        this.iapResultChanged = iapResultChanged
    }

    fun sendEvent(name: String) = iapEvent.onEvent(name, emptyMap())

    fun sendEvent(name: String, params: Map<String, String>) = iapEvent.onEvent(name, params)

    fun sendEvent(name: String, key: String, value: String) = iapEvent.onEvent(name, mapOf(key to value))

    /** Forgets the server's last answer (after a failed sync). */
    fun iapResultInit() {
        iapResult = null
    }

    private fun failedOrders(): MutableList<String> {
        val json = storage?.getString(KEY_FAILED_ORDERS) ?: return mutableListOf()
        return try {
            val array = JSONArray(json)
            MutableList(array.length()) { array.getString(it) }
        } catch (e: Exception) {
            mutableListOf()
        }
    }

    private fun storeFailedOrders(orders: List<String>) {
        storage?.putString(KEY_FAILED_ORDERS, JSONArray(orders).toString())
    }

    private fun orderIdOf(order: String): String? =
        GsonUtil.parseObject(order, PurchaseInfo::class.java)?.orderId

    @Synchronized
    fun saveFailedOrder(order: String) {
        val orders = failedOrders()
        if (order !in orders) storeFailedOrders(orders + order)
    }

    @Synchronized
    fun deleteFailedOrder(orderId: String) {
        storeFailedOrders(failedOrders().filterNot { orderIdOf(it) == orderId })
    }

    /** Removes the orders in [done] from the stored ones that were read as [orders]. */
    @Synchronized
    fun deleteFailedOrders(orders: List<String>, done: List<String>) {
        if (done.isEmpty()) return
        storeFailedOrders(failedOrders().filterNot { it in done && it in orders })
    }

    fun getFailedOrder(block: (List<String>?) -> Unit) {
        block(synchronized(this) { failedOrders() })
    }

    fun getFailedOrderPurchaseInfo(orderId: String, block: (PurchaseInfo?) -> Unit) {
        val order = synchronized(this) { failedOrders() }.firstOrNull { orderIdOf(it) == orderId }
        block(order?.let { GsonUtil.parseObject(it, PurchaseInfo::class.java) })
    }
}
