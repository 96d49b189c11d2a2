/*
 * Loads the sticker editor's scenes and stickers and delivers them through Loader and Listener
 * callbacks on the main thread. Scene and sticker lists come from the server through the private
 * fetch helper, which sends the request in the background and posts the parsed "d" array back.
 * loadScenes puts the HOT scene at the head of the list it builds, and the HOT scene's stickers
 * come from the bundled id set without any request. A failed request yields an empty list, so
 * callers still get their callbacks.
 */
package com.cydelor.fxeditor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cydelor.base.util.FileUtil;
import com.cydelor.common.utils.DensityUtil;
import com.cydelor.fxeditor.sticker.StickerMenu;
import com.cydelor.fxeditor.sticker.StickerSelectionManager;
import com.cydelor.store.extension.model.DownloadPaths;
import com.cydelor.store.sticker.server.response.Scene;
import com.cydelor.store.sticker.server.response.Sticker;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Where the sticker editor gets its scenes and stickers: the HOT scene (150) of the stickers that
 * ship with the app, then the scenes of the store's server (DownloadPaths), whose stickers it
 * lists by scene; the "MY" scene of the downloaded ones is the editor's. The server answers
 * {"c": 200, "d": [...]} at sticker/v1/scenes ({sceneId, sceneName, icon}) and
 * sticker/v1/list?sceneId= ({resId, icon, resPackage}). Results come on the main thread.
 */
public class StickerRepository {
    public interface Loader {
        void init();

        void onStickersLoaded(List<Sticker> localStickers);
    }

    public interface Listener {
        void onFinished();

        void onSceneChanged(Scene scene);

        void onScenesLoaded(List<Scene> remoteScenes);

        void onScenesUpdated(List<Scene> remoteScenes);

        void onSceneStickersLoaded(List<Sticker> stickers, Scene scene, boolean animate);

        void onEmptyStatusChanged();

        void onSceneRemoved(Scene scene);
    }

    /**
     * Scene id that marks the bundled stickers; loadLocalSceneStickers serves this scene from
     * memory instead of the server.
     */
    static final int HOT_SCENE = 150;
    private final Handler main = new Handler(Looper.getMainLooper());

    public StickerRepository(Context context, final Loader loader) {
        // Posted rather than run inline, so the loader is called after the constructor returns; it
        // gets a copy of ownedStickers, so later changes to that list don't reach it.
        main.post(() -> {
            loader.init();
            loader.onStickersLoaded(new ArrayList<>(StickerSelectionManager.getInstance().ownedStickers));
        });
    }

    public void loadScenes(final Listener listener, final boolean animate) {
        fetch("sticker/v1/scenes", list -> {
            List<Scene> scenes = new ArrayList<>();
            // Added before the server's scenes, so a failed request still leaves a list that holds
            // HOT alone.
            scenes.add(new Scene(HOT_SCENE, "HOT", "local_scene_icon", 1));
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.optJSONObject(i);
                scenes.add(new Scene(o.optInt("sceneId"), o.optString("sceneName"), o.optString("icon"), 0));
            }
            // The animate flag only picks which callback receives the list; onFinished follows
            // either way.
            if (animate) {
                listener.onScenesLoaded(scenes);
            } else {
                listener.onScenesUpdated(scenes);
            }
            listener.onFinished();
        });
    }

    public void loadSceneStickers(Listener listener, Scene scene) {
        // Delegates unchanged, so every scene goes through loadLocalSceneStickers.
        loadLocalSceneStickers(listener, scene);
    }

    public void loadLocalSceneStickers(final Listener listener, final Scene scene) {
        // Any scene other than HOT asks the server, e.g. scene 7 requests
        // sticker/v1/list?sceneId=7; a field missing from an entry falls back to optInt's 0 or
        // optString's empty string.
        if (scene.getSceneId() != HOT_SCENE) {
            fetch("sticker/v1/list?sceneId=" + scene.getSceneId(), list -> {
                List<Sticker> stickers = new ArrayList<>();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject o = list.optJSONObject(i);
                    stickers.add(new Sticker(o.optInt("resId"), o.optString("icon"), o.optString("resPackage"), 0));
                }
                listener.onSceneStickersLoaded(stickers, scene, false);
            });
            return;
        }
        // The HOT scene builds stickers from the bundled ids with an empty icon and package;
        // posting delivers them on the main thread, as the server path does.
        main.post(() -> {
            List<Sticker> stickers = new ArrayList<>();
            for (int id : StickerMenu.bundledStickerIds) {
                stickers.add(new Sticker(id, "", "", 0));
            }
            listener.onSceneStickersLoaded(stickers, scene, false);
        });
    }

    /** Asks the server on a worker thread; its "d" list (empty when the call fails) comes on the main thread. */
    private void fetch(final String path, final Result result) {
        DensityUtil.runInBackground(() -> {
            JSONArray list = new JSONArray();
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(DownloadPaths.getServerUrl() + path).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                // Only a 2xx answer is parsed; a missing "d" or any exception leaves the empty
                // array created above.
                if (conn.getResponseCode() / 100 == 2) {
                    JSONArray d = new JSONObject(FileUtil.readString(conn.getInputStream())).optJSONArray("d");
                    if (d != null) {
                        list = d;
                    }
                }
            } catch (Exception ignored) {
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            final JSONArray answer = list;
            // Posted to the main thread whether or not the request worked.
            main.post(() -> result.onResult(answer));
        });
    }

    private interface Result {
        void onResult(JSONArray list);
    }
}
