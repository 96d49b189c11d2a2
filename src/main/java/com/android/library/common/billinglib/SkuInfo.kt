package com.android.library.common.billinglib

import com.android.billingclient.api.BillingClient

/**
 * A product the app sells: its id, its store type (BillingClient.SkuType) and, for in-app
 * products, whether it is consumed after each purchase.
 */
data class SkuInfo(
    val productId: String,
    val type: String = BillingClient.SkuType.SUBS,
    val consumable: Boolean = false
)
