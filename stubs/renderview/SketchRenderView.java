// Stand-in for the render SDK's preview view renderview.SketchRenderView: a RenderView.
package renderview;

import android.content.Context;

public class SketchRenderView extends render.RenderView {
    public SketchRenderView(Context context) {
        super(context);
    }
}
