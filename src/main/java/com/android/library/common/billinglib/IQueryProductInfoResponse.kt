/*
 * Callback given the product details from one query, as a nullable list.
 */
package com.android.library.common.billinglib

interface IQueryProductInfoResponse {

    /**
     *  一次查询返回多个商品信息
     */
    fun onProductDetailsResponse(productDetailsMap: List<ProductInfo>?)

}
