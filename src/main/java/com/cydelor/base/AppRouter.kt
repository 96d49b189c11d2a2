package com.cydelor.base

import route.RouteBuilder
import router.TaskCacheManager

/** The router as the video editor and detail screens reach it. */
class AppRouter private constructor() {
    fun build(path: String): RouteBuilder = TaskCacheManager.getInstance().build(path)

    companion object {
        private val instance = AppRouter()

        @JvmStatic fun getInstance(): AppRouter = instance
    }
}
