/*
 * Registers the other module's routes: load() files a RouteGroup under "other" in RouteRegistry's
 * group map. That group's load() calls addRoutes, which registers five "/other/..." paths for
 * settings, feedback, stories, subscription and web pages.
 */
package com.dalrarix.router.module.route;

import router.TaskCacheManager;

import com.cydelor.other.setting.SettingActivity;
import com.cydelor.subscribe.SettingWebActivity;
import com.cydelor.other.setting.feedback.FeedbackActivity;
import com.cydelor.other.story.MyStoryActivity;
import com.cydelor.other.subscribe.VibeSubscribeActivity;

import loader.RouteRoot;
import loader.RouteGroup;

import com.dalrarix.router.core.RouteRegistry;

import java.util.Map;

public class Other$$Route implements RouteRoot {
    static void addRoutes(Other$$Route rootLoad) {
        rootLoad.addActivityRoutes();
    }

    /**
     * "/other/web" maps to SettingWebActivity from the com.cydelor.subscribe package rather than
     * an other package, and "/other/subscribe" maps to VibeSubscribeActivity.
     */
    private void addActivityRoutes() {
        TaskCacheManager.getInstance().build("/other/feedback").registerActivity(FeedbackActivity.class);
        TaskCacheManager.getInstance().build("/other/mystory").registerActivity(MyStoryActivity.class);
        TaskCacheManager.getInstance().build("/other/setting").registerActivity(SettingActivity.class);
        TaskCacheManager.getInstance().build("/other/subscribe").registerActivity(VibeSubscribeActivity.class);
        TaskCacheManager.getInstance().build("/other/web").registerActivity(SettingWebActivity.class);
    }

    private void putRouteGroup(Map<String, RouteGroup> routeGroupMap) {
        // Registration is deferred until this group is loaded.
        routeGroupMap.put("other", new RouteGroup() {
            @Override
            public void load() {
                Other$$Route.addRoutes(Other$$Route.this);
            }
        });
    }

    @Override
    public void load() {
        putRouteGroup(RouteRegistry.getRouteGroups());
    }
}
