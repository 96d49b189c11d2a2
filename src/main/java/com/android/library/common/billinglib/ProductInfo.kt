package com.android.library.common.billinglib

/** A product as the store describes it: id, type and price (formatted, in micros and currency). */
data class ProductInfo(
    val productId: String,
    val type: String,
    val price: String,
    val priceAmountMicros: Long,
    val currencyCode: String
)
