package com.android.library.common.billinglib

import com.android.billingclient.api.Purchase

/**
 * A purchase with what the billing server needs to verify it. The store's Purchase is not stored
 * with the JSON of a failed order; the other fields are.
 */
data class PurchaseInfo(
    @Transient val purchase: Purchase? = null,
    val orderId: String = "",
    val productId: String = "",
    val purchaseToken: String = "",
    val purchaseTime: Long = 0,
    val currency: String = "",
    val price: String = "",
    val revenue: Double = 0.0,
    val ifBuyOut: Boolean = false,
    val token: String = "",
    val productNum: Int = 1,
    val quantity: Int = 1
)
