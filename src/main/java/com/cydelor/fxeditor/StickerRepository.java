package com.cydelor.fxeditor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cydelor.fxeditor.sticker.StickerMenu;
import com.cydelor.fxeditor.sticker.StickerSelectionManager;
import com.cydelor.store.sticker.server.response.Scene;
import com.cydelor.store.sticker.server.response.Sticker;

import java.util.ArrayList;
import java.util.List;

/**
 * Where the sticker editor gets its scenes and stickers. There is no sticker server here: the
 * scenes are the HOT scene (150) of the stickers that ship with the app and the "MY" scene of the
 * downloaded ones. Results come on the main thread.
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

    static final int HOT_SCENE = 150;
    private final Handler main = new Handler(Looper.getMainLooper());

    public StickerRepository(Context context, final Loader loader) {
        main.post(() -> {
            loader.init();
            loader.onStickersLoaded(new ArrayList<>(StickerSelectionManager.getInstance().ownedStickers));
        });
    }

    public void loadScenes(final Listener listener, final boolean animate) {
        main.post(() -> {
            List<Scene> scenes = new ArrayList<>();
            scenes.add(new Scene(HOT_SCENE, "HOT", "local_scene_icon", 1));
            if (animate) {
                listener.onScenesLoaded(scenes);
            } else {
                listener.onScenesUpdated(scenes);
            }
            listener.onFinished();
        });
    }

    public void loadSceneStickers(Listener listener, Scene scene) {
        loadLocalSceneStickers(listener, scene);
    }

    public void loadLocalSceneStickers(final Listener listener, final Scene scene) {
        main.post(() -> {
            List<Sticker> stickers = new ArrayList<>();
            if (scene.getSceneId() == HOT_SCENE) {
                for (int id : StickerMenu.bundledStickerIds) {
                    stickers.add(new Sticker(id, "", "", 0));
                }
            } else {
                stickers.addAll(StickerSelectionManager.getInstance().ownedStickers);
            }
            listener.onSceneStickersLoaded(stickers, scene, false);
        });
    }
}
