package com.calnonex.component.base;

import android.graphics.Bitmap;
import android.view.ViewGroup;

/**
 * Set-up of a render component: the one-pixel container its render view is attached to, whether
 * its resources are stored encrypted, and the source bitmap. A Java interface, so that Kotlin
 * callers may use both the getters and the property form.
 */
public interface EffectConfig {
    ViewGroup getOnePixelView();

    void setOnePixelView(ViewGroup onePixelView);

    boolean getNeedDecrypt();

    void setNeedDecrypt(boolean needDecrypt);

    Bitmap getSourceBitmap();

    void setSourceBitmap(Bitmap sourceBitmap);
}
