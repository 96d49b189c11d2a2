// Stand-in for the render SDK's preview view renderview.NeonView: a RenderView.
package renderview;

import android.content.Context;

public class NeonView extends render.RenderView {
    public NeonView(Context context) {
        super(context);
    }
}
