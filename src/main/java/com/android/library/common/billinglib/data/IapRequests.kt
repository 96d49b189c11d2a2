/*
 * Plain mutable holders for the billing server's request bodies. Each field starts as an empty
 * string, zero, false or one, so a holder left partly unset still has a value in every field
 * except firebaseid.
 */
package com.android.library.common.billinglib.data

// The bodies of the billing server's calls.

class IapSyncUserInfoRequest {
    var uid: String = ""
    var deviceInfo: String = ""
    var systemInfo: String = ""
}

class AndroidRestoreData {
    var orderId: String = ""
    var purchaseToken: String = ""
    var productId: String = ""
    var uid: String = ""
}

/**
 * Wraps the restore data in a single field, so the data sits one level down in the body.
 */
class IapOrderRestoreRequest(val androidRestoreData: AndroidRestoreData)

class AndroidVerifyOrderData {
    var orderId: String = ""
    var productId: String = ""
    var purchaseToken: String = ""
    var token: String = ""
    var purchaseTime: Long = 0
    var currency: String = ""
    var price: String = ""
    var revenue: Double = 0.0
    var ifBuyOut: Boolean = false
    /**
     * productNum and quantity default to one, the same defaults PurchaseInfo uses.
     */
    var productNum: Int = 1
    var quantity: Int = 1
    /**
     * The only nullable field; it stays null unless a caller sets it.
     */
    var firebaseid: String? = null
}

/** The order of one platform: the Android one here, none for iOS. */
class IapVerifyOrderRequest(val androidVerifyOrderData: AndroidVerifyOrderData?, val iosVerifyOrderData: Any?)

class IapOrderCompleteRequest {
    var orderId: String = ""
}

class IapUploadFailedOrderRequest {
    var orderId: String = ""
    var productId: String = ""
    var localVerificationData: String = ""
    var serverVerificationData: String = ""
    var uid: String = ""
}

/** The VIP state reported in the sync event. */
class LocalVipStateData {
    var userServerMode: Boolean = false
    var isVip: Boolean = false
    var expireTime: Long = 0
    var productId: String = ""
}
