package com.cydelor.fxeditor;

import android.content.Context;
import com.cydelor.store.sticker.server.response.Sticker;

public class StickerPathHelper {
    public static String getStickerPath(Context a, Sticker b) { return null; }
}
