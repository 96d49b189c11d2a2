/*
 * Editor-side StickerMenu that adds no behaviour: its three constructors pass the context,
 * attributes and default style straight to StickerMenu, so it can be declared in layouts.
 */
package com.cydelor.fxeditor.view;

import android.content.Context;
import android.util.AttributeSet;

import com.cydelor.fxeditor.sticker.StickerMenu;

public class EditorStickerMenu extends StickerMenu {

    public EditorStickerMenu(Context context) {
        super(context);
    }

    public EditorStickerMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditorStickerMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
