/*
 * Builds TLS settings from the platform's default trust store: getTrustManager gives its X509
 * trust manager and getSSLSocketFactory wraps that manager in a fresh TLS SSLContext.
 */
package com.cydelor.network.shine.utils

import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * TLS settings for clients that go through a proxy: the platform's trusted certificates.
 */
object SSLContextUtil {
    fun getTrustManager(): X509TrustManager {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory load the system's default trusted certificates.
        factory.init(null as KeyStore?)
        return factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    fun getSSLSocketFactory(): SSLSocketFactory =
        SSLContext.getInstance("TLS").apply { init(null, arrayOf(getTrustManager()), null) }.socketFactory
}
