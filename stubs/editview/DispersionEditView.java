// Stand-in for the render SDK's dispersion preview view (editview.DispersionEditView).
package editview;

import android.content.Context;
import render.RenderView;

public class DispersionEditView extends RenderView {
    public interface EditRenderPreparedCallback {
        void onRenderSizeChanged(int width, int height);

        void onRenderPrepared();
    }

    public DispersionEditView(Context context) {
        super(context);
    }

    /** The surface is ready at once: the callback hears of it on the next main-thread turn. */
    public void setEditRenderPreparedCallback(EditRenderPreparedCallback callback) {
        if (callback == null) return;
        post(() -> {
            callback.onRenderSizeChanged(getWidth(), getHeight());
            callback.onRenderPrepared();
        });
    }
}
