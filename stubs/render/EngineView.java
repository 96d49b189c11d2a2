// Stand-in for the render SDK's preview view render.EngineView: a RenderView.
package render;

import android.content.Context;

public class EngineView extends RenderView {
    public EngineView(Context context) {
        super(context);
    }
}
