package com.cydelor.beautyedit.effect;

import android.content.Context;
import android.graphics.Bitmap;

/** Stand-in for the native FaceSoften effect (not served); see BeautyEffect. */
public class FaceSoftenEffect extends BeautyEffect {
    public FaceSoftenEffect(Context context, Object host, Bitmap source) {
        super(context, host, source, 14);
    }
}
