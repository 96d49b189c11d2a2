// Stand-in for the render SDK's edit preview view (com.cydelor.render.view.EditRenderView): a
// RenderView that reports when its surface is ready.
package com.cydelor.render.view;

import android.content.Context;
import render.RenderView;

public class EditRenderView extends RenderView {
    public interface EditRenderPreparedCallback {
        void onSurfaceChanged(int width, int height);

        void onRenderPrepared();
    }

    public EditRenderView(Context context) {
        super(context);
    }

    /** The surface is ready at once: the callback hears of it on the next main-thread turn. */
    public void setEditRenderPreparedCallback(EditRenderPreparedCallback callback) {
        if (callback == null) return;
        post(() -> {
            callback.onSurfaceChanged(getWidth(), getHeight());
            callback.onRenderPrepared();
        });
    }
}
