/*
 * Combines the init, product-query, purchased-query and purchase callbacks into one listener type.
 */
package com.android.library.common.billinglib

interface BillingCallback : IIapInitResponse, IQueryProductInfoResponse, IQueryPurchasedResponse , IPurchaseResponse {

}
