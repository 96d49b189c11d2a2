/*
 * Registers the edit module's routes with the router in two stages. load() registers
 * AIGCPriorityInterceptor with TaskCacheManager at once. It then puts a RouteGroup under the key
 * "edit" into the map from RouteRegistry.getRouteGroups(). Only when that group's load() runs does
 * control pass through addRoutes to addActivityRoutes, which binds each "/edit/..." path to an
 * Activity class. The group key matches the first path segment of every route it registers.
 */
package com.dalrarix.router.module.route;

import router.TaskCacheManager;

import com.cydelor.edit.AIGCPriorityInterceptor;
import com.cydelor.edit.CombineEditActivity;
import com.cydelor.edit.LocalAudioListActivity;
import com.cydelor.edit.adjust.AdjustActivity;
import com.cydelor.edit.adjust.CutoutActivity;
import com.cydelor.edit.aiphoto.AiPhotoCropActivity;
import com.cydelor.edit.aiphoto.AiPhotoEraseActivity;
import com.cydelor.edit.aiphoto.AiPhotoExpandActivity;
import com.cydelor.edit.aiphoto.AiPhotoVideoHugActivity;
import com.cydelor.edit.aiphoto.FullScreenCropActivity;
import com.cydelor.edit.clip.CombineClipActivity;
import com.cydelor.edit.cloudmusic.CloudMusicListActivity;
import com.cydelor.edit.filter.FilterActivity;
import com.cydelor.edit.save.CombineSaveProgressActivity;
import com.cydelor.edit.save.CombineSaveResActivity;
import com.cydelor.edit.save.CombineShareActivity;
import com.cydelor.edit.videocrop.VideoCropActivity;

import loader.RouteRoot;
import loader.RouteGroup;

import com.dalrarix.router.core.RouteRegistry;

import java.util.Map;

public class Edit$$Route implements RouteRoot {
    /**
     * Static entry the anonymous group uses to reach the private instance method of the root
     * object that created it.
     */
    static void addRoutes(Edit$$Route rootLoad) {
        rootLoad.addActivityRoutes();
    }

    /**
     * Each call asks the TaskCacheManager singleton for a builder on one path and registers that
     * path's Activity. Paths do not always echo class names, e.g. "/edit/aiphotopreview" opens
     * AiPhotoCropActivity, so look up routes by path.
     */
    private void addActivityRoutes() {
        TaskCacheManager.getInstance().build("/edit/aiphoto_ai_video_hug").registerActivity(AiPhotoVideoHugActivity.class);
        TaskCacheManager.getInstance().build("/edit/aiphotoerase").registerActivity(AiPhotoEraseActivity.class);
        TaskCacheManager.getInstance().build("/edit/aiphotoexpand").registerActivity(AiPhotoExpandActivity.class);
        TaskCacheManager.getInstance().build("/edit/aiphotopreview").registerActivity(AiPhotoCropActivity.class);
        TaskCacheManager.getInstance().build("/edit/combineadjust").registerActivity(AdjustActivity.class);
        TaskCacheManager.getInstance().build("/edit/combineclip").registerActivity(CombineClipActivity.class);
        TaskCacheManager.getInstance().build("/edit/combinecloudmusic").registerActivity(CloudMusicListActivity.class);
        TaskCacheManager.getInstance().build("/edit/combinecutout").registerActivity(CutoutActivity.class);
        TaskCacheManager.getInstance().build("/edit/combineedit").registerActivity(CombineEditActivity.class);
        TaskCacheManager.getInstance().build("/edit/combinelocalmusic").registerActivity(LocalAudioListActivity.class);
        TaskCacheManager.getInstance().build("/edit/combinesaveprogress").registerActivity(CombineSaveProgressActivity.class);
        TaskCacheManager.getInstance().build("/edit/combinesaveres").registerActivity(CombineSaveResActivity.class);
        TaskCacheManager.getInstance().build("/edit/combineshare").registerActivity(CombineShareActivity.class);
        TaskCacheManager.getInstance().build("/edit/fullscreen_crop").registerActivity(FullScreenCropActivity.class);
        TaskCacheManager.getInstance().build("/edit/videocrop").registerActivity(VideoCropActivity.class);
        TaskCacheManager.getInstance().build("/edit/videofilter").registerActivity(FilterActivity.class);
    }

    private void putRouteGroup(Map<String, RouteGroup> routeGroupMap) {
        // The anonymous group captures this root instance, so its routes are added only when
        // something later calls its load().
        routeGroupMap.put("edit", new RouteGroup() {
            @Override
            public void load() {
                Edit$$Route.addRoutes(Edit$$Route.this);
            }
        });
    }

    @Override
    public void load() {
        // Runs eagerly, before any route of this group exists, with 9 as the first argument of
        // addInterceptor.
        TaskCacheManager.getInstance().addInterceptor(9, AIGCPriorityInterceptor.class);
        putRouteGroup(RouteRegistry.getRouteGroups());
    }
}
