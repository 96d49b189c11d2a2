package com.cydelor.render.sticker;

/** Stand-in for the render SDK's sticker state (not served): the music volume of the playing sticker. */
public class StickerStateManager {
    private float bgmVolume = 1f;

    public void setBgmVolume(float volume) {
        bgmVolume = volume;
    }
}
