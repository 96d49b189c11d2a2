// Stand-in for the render SDK's off-screen renderer (render.ImageRender): renders a bitmap through
// its engine's effects without showing it.
package render;

import android.content.Context;
import android.graphics.Bitmap;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class ImageRender extends RenderView {
    public ImageRender(Context context) {
        super(context);
    }

    public RenderEngine getRenderEngine() {
        return getEngine();
    }

    /** Renders bitmap and hands the result to callback. */
    public void render(Bitmap bitmap, Function1<Bitmap, Unit> callback) {
        setSrcBitmap(bitmap);
        getEngine().renderFrame();
        callback.invoke(getEngine().getOutputBitmap());
    }
}
