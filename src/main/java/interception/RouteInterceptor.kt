package interception

import callback.InterceptorCallback
import route.RouteBuilder

/**
 * Sees each navigation before its screen opens (registered with TaskCacheManager.addInterceptor)
 * and must answer through the callback.
 */
interface RouteInterceptor {
    fun init()
    fun intercept(builder: RouteBuilder?, callback: InterceptorCallback?)
}
