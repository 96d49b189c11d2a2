/*
 * Keeps one shared instance, reached through getInstance or get. Its build and route both pass the
 * path to TaskCacheManager's builder.
 */
package com.cydelor.base

import route.RouteBuilder
import router.TaskCacheManager

/** Entry to the app's router for the current screens: `RouterHelper.getInstance().build(path)`. */
class RouterHelper private constructor() {
    fun build(path: String): RouteBuilder = TaskCacheManager.getInstance().build(path)
    /**
     * Another name for build, with the same result.
     */
    fun route(path: String): RouteBuilder = build(path)

    companion object {
        private val instance = RouterHelper()

        @JvmStatic fun getInstance(): RouterHelper = instance
        @JvmStatic fun get(): RouterHelper = instance
    }
}
