package com.cydelor.beautyedit.effect;

import android.content.Context;
import android.graphics.Bitmap;

/** Stand-in for the native EyeShine effect (not served); see BeautyEffect. */
public class EyeShineEffect extends BeautyEffect {
    public EyeShineEffect(Context context, Object host, Bitmap source) {
        super(context, host, source, 9);
    }
}
