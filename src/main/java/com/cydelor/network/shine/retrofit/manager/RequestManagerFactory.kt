package com.cydelor.network.shine.retrofit.manager

import com.cydelor.network.shine.interf.IRequest

object RequestManagerFactory {
    /** The IRequest that ShineKit starts with: requests made through Retrofit and OkHttp. */
    val requestManager: IRequest by lazy { RetrofitRequestManager() }
}
