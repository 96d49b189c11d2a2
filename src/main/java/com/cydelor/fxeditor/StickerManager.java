package com.cydelor.fxeditor;

import com.cydelor.store.sticker.server.response.Sticker;

/** The sticker applied in the sticker editor. */
public class StickerManager {
    private static final StickerManager INSTANCE = new StickerManager();
    private Sticker currentSticker;

    public static StickerManager getInstance() {
        return INSTANCE;
    }

    public Sticker getCurrentSticker() {
        return currentSticker;
    }

    /** It is also the sticker whose filter StickerDownloader holds, which the menu's empty button clears. */
    public void setCurrentSticker(Sticker sticker) {
        currentSticker = sticker;
        StickerDownloader.getInstance().setSticker(sticker);
    }
}
