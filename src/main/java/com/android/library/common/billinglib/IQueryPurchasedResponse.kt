/*
 * Callback given the purchases found by one query, as a nullable list.
 */
package com.android.library.common.billinglib

interface IQueryPurchasedResponse {
    /**
     *  一次查询返回多个购买信息
     */
    fun onQueryPurchasedResponse(purchases: List<PurchaseInfo>?)

}
