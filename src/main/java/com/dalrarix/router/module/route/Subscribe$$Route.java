/*
 * Registers the subscribe module's single route, "/subscribe/page", through a RouteGroup filed
 * under "subscribe", and adds JumpInterceptor when load() runs.
 */
package com.dalrarix.router.module.route;

import router.TaskCacheManager;

import com.selvedex.subscribe.interceptor.JumpInterceptor;
import com.selvedex.subscribe.page.ConfigSubscribeActivity;

import loader.RouteRoot;
import loader.RouteGroup;

import com.dalrarix.router.core.RouteRegistry;

import java.util.Map;

public class Subscribe$$Route implements RouteRoot {
    static void addRoutes(Subscribe$$Route rootLoad) {
        rootLoad.addActivityRoutes();
    }

    private void addActivityRoutes() {
        TaskCacheManager.getInstance().build("/subscribe/page").registerActivity(ConfigSubscribeActivity.class);
    }

    private void putRouteGroup(Map<String, RouteGroup> routeGroupMap) {
        routeGroupMap.put("subscribe", new RouteGroup() {
            @Override
            public void load() {
                Subscribe$$Route.addRoutes(Subscribe$$Route.this);
            }
        });
    }

    @Override
    public void load() {
        // Integer.MAX_VALUE is the largest first argument any of these route roots passes to
        // addInterceptor, above the 9 and 10 used by edit and gallery.
        TaskCacheManager.getInstance().addInterceptor(Integer.MAX_VALUE, JumpInterceptor.class);
        putRouteGroup(RouteRegistry.getRouteGroups());
    }
}
