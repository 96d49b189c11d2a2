package callback

import route.RouteBuilder

/** An interceptor's answer: go on to the next one, or stop the navigation. */
interface InterceptorCallback {
    fun onContinue(builder: RouteBuilder?)
    fun onInterrupt(builder: RouteBuilder?, exception: Throwable?)
}
