package com.cydelor.store.sticker.server.response;

/** A sticker scene (a tab of the sticker menu). */
public class Scene {
    private final int sceneId;
    private final String sceneName;
    private final String icon;
    /** 1 for a scene of local ("fake") stickers that is never fetched from the server. */
    private final int type;

    public Scene(int sceneId, String sceneName, String icon, int type) {
        this.sceneId = sceneId;
        this.sceneName = sceneName;
        this.icon = icon;
        this.type = type;
    }

    public int getSceneId() {
        return sceneId;
    }

    public String getSceneName() {
        return sceneName == null ? "" : sceneName;
    }

    public String getIcon() {
        return icon;
    }

    public boolean isFakeSticker() {
        return type == 1;
    }
}
