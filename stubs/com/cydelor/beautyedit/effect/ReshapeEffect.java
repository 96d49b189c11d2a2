package com.cydelor.beautyedit.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.cydelor.advanceditor.editbase.base.ResultCallback;

/**
 * Stand-in for the native face reshape effect (not served): the reshaping is geometry the
 * stand-in does not do, so the generated result is the picture it was given.
 */
public class ReshapeEffect extends BeautyEffect {
    private View attached;

    public ReshapeEffect(Context context, Object host, Bitmap source) {
        super(context, host, source, 25);
    }

    public void attachView(View view) {
        attached = view;
    }

    public void generate(ResultCallback<Bitmap> callback) {
        callback.onResultAttached(source == null ? null : source.copy(Bitmap.Config.ARGB_8888, true));
    }

    public void setShowOriginal(boolean original) {
        showOriginal(original);
    }

    public void pause() {
        onPause();
    }

    public void resume() {
        onResume();
    }

    public void destroy() {
        onDestroy();
    }
}
