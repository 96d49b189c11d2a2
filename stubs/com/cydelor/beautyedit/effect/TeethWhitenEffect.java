package com.cydelor.beautyedit.effect;

import android.content.Context;
import android.graphics.Bitmap;

/** Stand-in for the native TeethWhiten effect (not served); see BeautyEffect. */
public class TeethWhitenEffect extends BeautyEffect {
    public TeethWhitenEffect(Context context, Object host, Bitmap source) {
        super(context, host, source, 17);
    }
}
