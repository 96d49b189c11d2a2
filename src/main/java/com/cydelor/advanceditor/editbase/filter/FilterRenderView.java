package com.cydelor.advanceditor.editbase.filter;

import android.content.Context;
import android.view.View;

/** The host of the thumbnail renderer; it must be attached for the filter list to get thumbnails. */
public class FilterRenderView extends View {
    private FilterEngine.OnRenderEnvAvailableListener envListener;

    public FilterRenderView(Context context) {
        super(context);
    }

    public void setOnRenderEnvAvailable(FilterEngine.OnRenderEnvAvailableListener listener) {
        envListener = listener;
    }

    public void setOnRenderFinishListener(FilterEngine.OnRenderFinishListener listener) {
        FilterEngine.getInstance().setOnRenderFinishListener(listener);
    }

    /** Makes the renderer available and tells the list so it can ask for thumbnails. */
    public void start() {
        FilterEngine.getInstance().setAvailable(true);
        post(() -> {
            if (envListener != null) {
                envListener.onRenderEnvAvailable();
            }
        });
    }

    public void pause() {
        FilterEngine.getInstance().setAvailable(false);
    }

    public void resume() {
        start();
    }
}
