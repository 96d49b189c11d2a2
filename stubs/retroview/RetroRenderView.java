// Stand-in for the render SDK's preview view retroview.RetroRenderView: a RenderView.
package retroview;

import android.content.Context;

public class RetroRenderView extends render.RenderView {
    public RetroRenderView(Context context) {
        super(context);
    }
}
