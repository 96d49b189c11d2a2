/*
 * Registers the home module's routes without any interceptor, unlike the edit, gallery and
 * subscribe roots. load() only places a RouteGroup under "home" in RouteRegistry's group map. When
 * that group's load() runs, addRoutes calls addActivityRoutes, which binds fourteen "/home/..."
 * paths to their Activity classes, from splash and guide screens to the main and search pages.
 */
package com.dalrarix.router.module.route;

import router.TaskCacheManager;

import com.cydelor.home.BeatlySearchActivity;
import com.cydelor.home.InitActivity;
import com.cydelor.home.LanguageActivity;
import com.cydelor.home.SplashActivity;
import com.cydelor.home.SplashLoadingActivity;
import com.cydelor.home.detail.DetailVerticalAct;
import com.cydelor.home.guide.FullNativeAdActivity;
import com.cydelor.home.guide.GuideStyleActivity;
import com.cydelor.home.guide.SplashGuide1Activity;
import com.cydelor.home.guide.SplashGuide2Activity;
import com.cydelor.home.guide.SplashGuide3Activity;
import com.cydelor.home.main.AiPhotoHomeActivity;
import com.cydelor.home.main.AiPhotoTemplatesActivity;
import com.cydelor.home.promotion.BeatSalesPromotionActivity;

import loader.RouteRoot;
import loader.RouteGroup;

import com.dalrarix.router.core.RouteRegistry;

import java.util.Map;

public class Home$$Route implements RouteRoot {
    /**
     * Static bridge from the anonymous group back to the private method of the root instance it
     * captured.
     */
    static void addRoutes(Home$$Route rootLoad) {
        rootLoad.addActivityRoutes();
    }

    /**
     * Paths are registered in alphabetical order through the TaskCacheManager singleton.
     * "/home/main/secondary" has three segments, but its first segment is still "home", matching
     * this group's key.
     */
    private void addActivityRoutes() {
        TaskCacheManager.getInstance().build("/home/detail").registerActivity(DetailVerticalAct.class);
        TaskCacheManager.getInstance().build("/home/fullscreennativead").registerActivity(FullNativeAdActivity.class);
        TaskCacheManager.getInstance().build("/home/init").registerActivity(InitActivity.class);
        TaskCacheManager.getInstance().build("/home/main").registerActivity(AiPhotoHomeActivity.class);
        TaskCacheManager.getInstance().build("/home/main/secondary").registerActivity(AiPhotoTemplatesActivity.class);
        TaskCacheManager.getInstance().build("/home/promotion").registerActivity(BeatSalesPromotionActivity.class);
        TaskCacheManager.getInstance().build("/home/search").registerActivity(BeatlySearchActivity.class);
        TaskCacheManager.getInstance().build("/home/splash").registerActivity(SplashActivity.class);
        TaskCacheManager.getInstance().build("/home/splashguide1").registerActivity(SplashGuide1Activity.class);
        TaskCacheManager.getInstance().build("/home/splashguide2").registerActivity(SplashGuide2Activity.class);
        TaskCacheManager.getInstance().build("/home/splashguide3").registerActivity(SplashGuide3Activity.class);
        TaskCacheManager.getInstance().build("/home/splashguidestyle").registerActivity(GuideStyleActivity.class);
        TaskCacheManager.getInstance().build("/home/splashlanguage").registerActivity(LanguageActivity.class);
        TaskCacheManager.getInstance().build("/home/splashloading").registerActivity(SplashLoadingActivity.class);
    }

    private void putRouteGroup(Map<String, RouteGroup> routeGroupMap) {
        // Routes in this group exist only after load() is called on it; putting the group into the
        // map registers nothing by itself.
        routeGroupMap.put("home", new RouteGroup() {
            @Override
            public void load() {
                Home$$Route.addRoutes(Home$$Route.this);
            }
        });
    }

    @Override
    public void load() {
        // No interceptor is added here, so this load() does nothing but file the group.
        putRouteGroup(RouteRegistry.getRouteGroups());
    }
}
