/*
 * Registers the gallery module's routes: load() adds GalleryInterceptor to TaskCacheManager
 * straight away, then files a RouteGroup under "gallery" in RouteRegistry's group map. Calling
 * that group's load() goes through addRoutes to addActivityRoutes, which binds eleven
 * "/gallery/..." paths to their Activity classes.
 */
package com.dalrarix.router.module.route;

import router.TaskCacheManager;

import com.lanbetec.GalleryInterceptor;
import com.lanbetec.GallerySingleActivity;
import com.lanbetec.activity.FaceNoticeActivity;
import com.lanbetec.activity.aigcroop.AigcRoopOutputActivity;
import com.lanbetec.camera.CameraActivity;
import com.lanbetec.facefusion.CombineTaskActivity;
import com.lanbetec.facefusion.FaceAigcActivity;
import com.lanbetec.facefusion.PreviewFusionActivity;
import com.lanbetec.magic.MagicAiCreationActivity;
import com.lanbetec.magic.MagicAiStyleActivity;
import com.lanbetec.magic.MagicAiStyleDetailActivity;
import com.lanbetec.preload.ComponentTaskActivity;

import loader.RouteRoot;
import loader.RouteGroup;

import com.dalrarix.router.core.RouteRegistry;

import java.util.Map;

public class Gallery$$Route implements RouteRoot {
    /**
     * Static bridge that lets the anonymous group call the private addActivityRoutes on the root
     * that built it.
     */
    static void addRoutes(Gallery$$Route rootLoad) {
        rootLoad.addActivityRoutes();
    }

    /**
     * Each line builds one path through the TaskCacheManager singleton and registers its Activity.
     * "/gallery/preedit" opens ComponentTaskActivity and "/gallery/gallery" opens
     * GallerySingleActivity, so paths do not track class names.
     */
    private void addActivityRoutes() {
        TaskCacheManager.getInstance().build("/gallery/aigcroopresult").registerActivity(AigcRoopOutputActivity.class);
        TaskCacheManager.getInstance().build("/gallery/camera").registerActivity(CameraActivity.class);
        TaskCacheManager.getInstance().build("/gallery/faceaigc").registerActivity(FaceAigcActivity.class);
        TaskCacheManager.getInstance().build("/gallery/facecombinetask").registerActivity(CombineTaskActivity.class);
        TaskCacheManager.getInstance().build("/gallery/facenotice").registerActivity(FaceNoticeActivity.class);
        TaskCacheManager.getInstance().build("/gallery/fusionpreview").registerActivity(PreviewFusionActivity.class);
        TaskCacheManager.getInstance().build("/gallery/gallery").registerActivity(GallerySingleActivity.class);
        TaskCacheManager.getInstance().build("/gallery/magiccreation").registerActivity(MagicAiCreationActivity.class);
        TaskCacheManager.getInstance().build("/gallery/magicstyle").registerActivity(MagicAiStyleActivity.class);
        TaskCacheManager.getInstance().build("/gallery/magicstyledetail").registerActivity(MagicAiStyleDetailActivity.class);
        TaskCacheManager.getInstance().build("/gallery/preedit").registerActivity(ComponentTaskActivity.class);
    }

    private void putRouteGroup(Map<String, RouteGroup> routeGroupMap) {
        // Deferred: nothing below is registered until load() is called on this group.
        routeGroupMap.put("gallery", new RouteGroup() {
            @Override
            public void load() {
                Gallery$$Route.addRoutes(Gallery$$Route.this);
            }
        });
    }

    @Override
    public void load() {
        // The interceptor is registered with 10 as its first argument, one more than the 9 the
        // edit module passes.
        TaskCacheManager.getInstance().addInterceptor(10, GalleryInterceptor.class);
        putRouteGroup(RouteRegistry.getRouteGroups());
    }
}
