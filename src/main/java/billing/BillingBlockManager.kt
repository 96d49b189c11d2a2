package billing

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import analytics.Analytics
import com.android.billingclient.api.BillingClient
import com.android.library.common.billinglib.Billing
import com.android.library.common.billinglib.DioInfo
import com.android.library.common.billinglib.IapEvent
import com.android.library.common.billinglib.IapResultChanged
import com.android.library.common.billinglib.ProductInfo
import com.android.library.common.billinglib.PurchaseInfo
import com.android.library.common.billinglib.SkuInfo
import com.android.library.common.billinglib.data.BillingManager
import com.android.library.common.billinglib.data.BillingServerManager
import com.android.library.common.billinglib.data.IapResult
import com.cydelor.base.KeyValueStore
import com.cydelor.base.billing.BillingBlockKey
import com.cydelor.base.manager.VipManager
import com.cydelor.base.net.LocalHostConfig

/**
 * The screens' way to the billing library, by billing block: connect, the block's product
 * prices, buy (verified by the billing server), the owned purchases, and the purchase report.
 * It also configures the library at start, and keeps VipManager in step with the server's VIP state.
 */
class BillingBlockManager private constructor() {

    companion object {
        private val instance = BillingBlockManager()

        @JvmStatic
        fun getInstance(): BillingBlockManager = instance

        /** The products of each block. */
        private val BLOCK_SKUS = mapOf(
            BillingBlockKey.KEY_SUBSCRIBE to listOf(
                SkuInfo("phota_weekly"), SkuInfo("phota_monthly"), SkuInfo("phota_yearly"),
                SkuInfo("weekly_subscribe_a"), SkuInfo("vip_lifetime"), SkuInfo("remove_watermark_year"),
                SkuInfo("remove_watermark", BillingClient.SkuType.INAPP)
            )
        )
    }

    private val vipSync = object : IapResultChanged {
        override fun onIapResultChanged(iapResult: IapResult, purchaseInfo: PurchaseInfo?) {
            VipManager.setVip(iapResult.isVip)
        }
    }

    private fun skus(key: String): List<SkuInfo> = BLOCK_SKUS[key].orEmpty()

    /**
     * Configures the billing library for this user against the billing host (the app server);
     * false when it must be tried again (no network).
     */
    fun configure(context: Context): Boolean {
        BillingManager.registerIapResultChanged(vipSync)
        val userId = KeyValueStore.getInstance().userId
        val params = mapOf("platform" to BillingServerManager.PLANT_FORM, "uid" to userId)
        val events = object : IapEvent {
            override fun onEvent(name: String, params: Map<String, String>) {
                Analytics.logEventWithParams(name, params)
            }
        }
        return BillingManager.configuration(
            context, BLOCK_SKUS.values.flatten(), userId, DioInfo(LocalHostConfig.host + "/", params), events
        )
    }

    /** Connects for the block; [onReady] once the store answers, [onFailed] when it can't. */
    fun loadProductInfo(key: String, context: Context, onReady: () -> Unit, onFailed: () -> Unit) {
        if (!BillingManager.isEverConfigReady() && !configure(context)) {
            onFailed()
            return
        }
        BillingManager.appendSkuInfoList(skus(key))
        BillingManager.initBillingClient(context, key, onReady, onFailed)
    }

    /** The block's products with their prices (null or empty when the store has none). */
    fun queryProductInfo(key: String, callback: (List<ProductInfo>?) -> Unit) {
        val ids = skus(key).map { it.productId }
        val known = BillingManager.getAllProductInfoMap().values.filter { it.productId in ids }
        if (known.isNotEmpty()) {
            callback(known)
            return
        }
        BillingManager.productDetailsQueryFinishBlockMap[key] = { list -> callback(list?.filter { it.productId in ids }) }
        Billing.getInstance().syncProductInfo()
    }

    /**
     * Buys a product; the callback hears true with the purchase once the billing server verified
     * it, else false without one (unpaid, cancelled, refused).
     */
    fun purchase(key: String, productId: String, activity: FragmentActivity, callback: (Boolean, PurchaseInfo?) -> Unit) {
        BillingManager.buySkuDetails(
            activity, productId, key,
            verifyFinish = { callback(it != null, it) },
            verifyFailed = { callback(false, null) },
            purchaseFailedBlock = { callback(false, null) }
        )
    }

    /** The purchases the store says the user owns (null when the store can't be asked). */
    fun restorePurchases(key: String, callback: (List<PurchaseInfo>?) -> Unit) {
        if (!BillingManager.isReady()) {
            callback(null)
            return
        }
        BillingManager.queryPurchasedSubsProduct(key, callback)
    }

    /** Reports a completed purchase (page, product, source) to the analytics. */
    fun trackPurchase(params: Bundle) {
        Analytics.logEventWithParams("purchase_report", params.keySet().associateWith { params.get(it)?.toString() ?: "" })
    }

    /** Drops the block's waiting callbacks (its page closed). */
    fun release(key: String) {
        BillingManager.clearTargetContext(key)
    }
}
