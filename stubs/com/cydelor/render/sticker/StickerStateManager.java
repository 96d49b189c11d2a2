package com.cydelor.render.sticker;

/** Stand-in for the StickerStateManager class of an outside engine/SDK that is not served: only the members this app calls. */
public class StickerStateManager {
    public void setBgmVolume(float a) { }
}
