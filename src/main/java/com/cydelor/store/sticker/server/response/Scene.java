package com.cydelor.store.sticker.server.response;

public class Scene {
    public Object getSceneId() { return null; }
    public Object getSceneName() { return null; }
}
