/*
 * Small helpers over the store's Purchase objects and the app's product list, plus an extension
 * that turns any object into JSON through GsonUtil.
 */
package com.android.library.common.billinglib

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.library.common.billinglib.gson.GsonUtil

object BillingUtil {
    /** Whether the product is a consumable in-app product of the configured list. */
    fun isInappCmType(skuInfoList: List<SkuInfo>?, productId: String): Boolean =
        skuInfoList?.any { it.productId == productId && it.type == BillingClient.SkuType.INAPP && it.consumable } == true

    fun getProductId(purchase: Purchase): String = purchase.sku

    /**
     * False for a null purchase and for any state other than PURCHASED.
     */
    fun isPurchased(purchase: Purchase?): Boolean = purchase?.purchaseState == Purchase.PurchaseState.PURCHASED
}

fun Any.toJsonString(): String = GsonUtil.toJsonString(this)
