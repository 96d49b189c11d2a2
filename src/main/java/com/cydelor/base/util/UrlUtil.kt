package com.cydelor.base.util

import com.cydelor.base.net.ServerRequestManager

/** Resource urls of the content server. */
object UrlUtil {

    /**
     * A url as given when it has a scheme; otherwise a path on the content server
     * (ServerRequestManager's host), with one "/" between them. Null or empty gives "".
     */
    @JvmStatic
    fun getFullUrl(url: String?): String {
        if (url.isNullOrEmpty()) return ""
        if (url.contains("://")) return url
        return ServerRequestManager.networkHost.trimEnd('/') + "/" + url.trimStart('/')
    }
}
