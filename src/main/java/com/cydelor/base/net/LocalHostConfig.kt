package com.cydelor.base.net

import okhttp3.Interceptor

/**
 * The hosts the code names, each read through its setting: the system property
 * "host.<name>" (for example host.cpi.example=http://127.0.0.1:8787) replaces the scheme, host and
 * port of that host's urls. Runs and tests point them at this machine; unset, the named host stays.
 */
object LocalHostConfig {

    /** The app server host used when remote config gives none. */
    val host: String
        get() = resolve("https://cpi.example")

    /**
     * Reads the setting when each request is made, for a client built once for a named host
     * (the setting may be given after the client was built).
     */
    val interceptor = Interceptor { chain ->
        val request = chain.request()
        val url = request.url.toString()
        val resolved = resolve(url)
        chain.proceed(if (resolved == url) request else request.newBuilder().url(resolved).build())
    }

    fun resolve(url: String): String {
        val start = url.indexOf("://")
        if (start < 0) return url
        val end = url.indexOfAny(charArrayOf('/', '?'), start + 3).let { if (it < 0) url.length else it }
        val name = url.substring(start + 3, end).substringBefore(':')
        val setting = System.getProperty("host.$name")
        return if (setting.isNullOrEmpty()) url else setting.trimEnd('/') + url.substring(end)
    }
}
