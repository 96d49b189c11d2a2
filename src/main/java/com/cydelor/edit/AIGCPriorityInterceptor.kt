package com.cydelor.edit

import callback.InterceptorCallback
import interception.RouteInterceptor
import route.RouteBuilder

/**
 * The edit module's interceptor (priority 9, after the gallery's). The code gives it no rule of its
 * own: every route goes on.
 */
class AIGCPriorityInterceptor : RouteInterceptor {
    override fun init() {}

    override fun intercept(builder: RouteBuilder?, callback: InterceptorCallback?) {
        callback?.onContinue(builder)
    }
}
