package com.dalrarix.router.core

import android.app.Activity
import interception.RouteInterceptor
import loader.RouteGroup
import loader.RouteRoot
import java.util.TreeMap

/**
 * The router's tables: the lazy route groups that the route roots put, the routes (path to
 * screen class) that a group registers when loaded, and the interceptors by priority.
 */
object RouteRegistry {
    /** The route roots of the app's modules, loaded by TaskCacheManager.init. */
    @JvmField
    val ROOTS = listOf("Home", "Gallery", "Edit", "Other", "Subscribe")
        .map { "com.dalrarix.router.module.route.$it\$\$Route" }

    private val groups = HashMap<String, RouteGroup>()
    private val routes = HashMap<String, Class<out Activity>>()
    private val interceptors = TreeMap<Int, Class<out RouteInterceptor>>()

    @JvmStatic
    fun getRouteGroups(): MutableMap<String, RouteGroup> = groups

    /** Loads every root that is in the build; a missing one is skipped. Returns those loaded. */
    @JvmStatic
    @Synchronized
    fun loadRoots(names: List<String> = ROOTS): Int {
        var loaded = 0
        for (name in names) {
            val root = try {
                Class.forName(name).getDeclaredConstructor().newInstance() as RouteRoot
            } catch (e: ReflectiveOperationException) {
                continue
            }
            root.load()
            loaded++
        }
        return loaded
    }

    @JvmStatic
    @Synchronized
    fun register(path: String, target: Class<out Activity>) {
        routes[path] = target
    }

    /**
     * The screen registered at [path]. When the path's group ("/home/main" is in "home") is not
     * loaded yet, it is loaded first, once.
     */
    @JvmStatic
    @Synchronized
    fun find(path: String): Class<out Activity>? {
        routes[path]?.let { return it }
        val group = path.trimStart('/').substringBefore('/')
        groups.remove(group)?.load() ?: return null
        return routes[path]
    }

    /** One interceptor per priority; a later one at the same priority replaces it. */
    @JvmStatic
    @Synchronized
    fun addInterceptor(priority: Int, interceptor: Class<out RouteInterceptor>) {
        interceptors[priority] = interceptor
    }

    /** The interceptors, the highest priority first. */
    @JvmStatic
    @Synchronized
    fun interceptors(): List<Class<out RouteInterceptor>> = interceptors.descendingMap().values.toList()

    @JvmStatic
    @Synchronized
    fun clear() {
        groups.clear()
        routes.clear()
        interceptors.clear()
    }
}
