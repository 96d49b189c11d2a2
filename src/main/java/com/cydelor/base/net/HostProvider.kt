package com.cydelor.base.net

/** The content server's host, as the app's requests use it. */
object HostProvider {
    fun getHost(): String = ServerRequestManager.networkHost
}
