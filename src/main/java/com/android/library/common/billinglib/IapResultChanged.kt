package com.android.library.common.billinglib

import com.android.library.common.billinglib.data.IapResult

/**
 * purchaseInfo may be null, so implementations must handle a change with no purchase data.
 */
interface IapResultChanged {

    /**
     * iap api接口返回的数据变化通知
     * @param iapResult 业务类型
     * @param purchaseInfo iap相关的数据
     */
    fun onIapResultChanged(iapResult: IapResult, purchaseInfo: PurchaseInfo?)
}
