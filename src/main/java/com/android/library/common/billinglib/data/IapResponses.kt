package com.android.library.common.billinglib.data

// The data of the billing server's answers ({code, msg, data}).

/** The user's VIP state (userReport), and the state that a verified or restored order gives. */
data class IapResult(
    val isVip: Boolean = false,
    val expireTime: Long? = 0,
    val isSuccessful: Boolean = false,
    val productId: String? = "",
    val purchaseTime: Long? = 0
)

/** restore: whether the order is valid and the VIP state it gives. */
data class IapOrderRestoreResponse(
    val vip: Boolean = false,
    val expireTime: Long? = null,
    val validOrder: Boolean = false,
    val validOrderType: Int? = null,
    val productId: String? = null,
    val purchaseTime: Long? = null
)

/** issuePrivilegeV2: whether the order is valid and the VIP state it gives. */
data class IapVerifyOrderResponse(
    val validOrder: Boolean = false,
    val vip: Boolean = false,
    val expireTime: Long? = null,
    val productId: String? = null,
    val purchaseTime: Long? = null
)

/** complete: the order closed. */
data class IapOrderCompleteResponse(
    val isSuccessful: Boolean = false,
    val isVip: Boolean = false,
    val expireTime: Long? = null,
    val productId: String? = null
)
