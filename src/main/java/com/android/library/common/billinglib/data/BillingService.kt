/*
 * Declares the Retrofit endpoints of the billing server, all under /billing/property. Each call
 * takes a map of common query parameters next to its own arguments, and the POST calls also send a
 * request body that the caller has already built. Every method returns an unexecuted Retrofit Call
 * whose NetWorkResult wraps the payload type it names, so the caller decides whether to run it at
 * once or enqueue it.
 */
package com.android.library.common.billinglib.data

import com.lanrovo.trafficsource.net.NetWorkResult
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap

internal interface BillingService {

    @POST("/billing/property/userReport")
    fun syncUserInfo(
        @QueryMap defaultMap: Map<String, String>,
        @Body params: RequestBody,
    ): Call<NetWorkResult<IapResult>>

    @POST("/billing/property/purchaseFailReport")
    fun requestPurchaseFailReport(
        @QueryMap defaultMap: Map<String, String>,
        @Body params: RequestBody,
    ): Call<NetWorkResult<Boolean>>

    @POST("/billing/property/restore")
    fun restoreOrder(
        @QueryMap defaultMap: Map<String, String>,
        @Body params: RequestBody,
    ): Call<NetWorkResult<IapOrderRestoreResponse>>

    @POST("/billing/property/issuePrivilegeV2")
    fun verifyPurchaseOrder(
        @QueryMap defaultMap: Map<String, String>,
        @Body params: RequestBody,
    ): Call<NetWorkResult<IapVerifyOrderResponse>>

    @POST("/billing/property/complete")
    fun orderComplete(
        @QueryMap defaultMap: Map<String, String>,
        @Body params: RequestBody,
    ): Call<NetWorkResult<IapOrderCompleteResponse>>

    /**
     * This is the only GET: the int argument goes out as the flag query and uid as uid, and
     * Retrofit leaves out the uid query when it is null.
     */
    @GET("/billing/property/getUpgradeInfo")
    fun receiveIapGradeStrategy(@QueryMap defaultMap: Map<String, String>, @Query("flag") productId: Int, @Query("uid") uid: String?): Call<NetWorkResult<IapGradeStrategy>>

}
