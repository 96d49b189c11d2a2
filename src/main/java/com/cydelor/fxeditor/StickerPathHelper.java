/*
 * Resolves where a sticker loads from: a bundled asset wins, then the sticker's own local path,
 * then the folder named by its id under the app's storage path.
 */
package com.cydelor.fxeditor;

import android.content.Context;

import com.cydelor.advanceditor.editbase.AppConfig;
import com.cydelor.fxeditor.sticker.StickerMenu;
import com.cydelor.store.sticker.server.response.Sticker;

/** Where a sticker loads from: assets "sticker/&lt;id&gt;.bundle" when bundled, else its download folder. */
public class StickerPathHelper {
    public static String getStickerPath(Context context, Sticker sticker) {
        if (StickerMenu.bundledStickerIds.contains(sticker.getResId())) {
            return "sticker/" + sticker.getResId() + ".bundle";
        }
        if (sticker.getResLocal() != null) {
            return sticker.getResLocal();
        }
        // Called before storagePath is read; id 12 gives storagePath + "/12".
        AppConfig.ensureStoragePath();
        return AppConfig.storagePath + "/" + sticker.getResId();
    }
}
