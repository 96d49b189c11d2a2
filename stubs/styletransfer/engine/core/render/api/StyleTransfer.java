package styletransfer.engine.core.render.api;

import android.graphics.Bitmap;
import android.content.Context;

/** Stand-in for the StyleTransfer class of an outside engine/SDK that is not served: only the members this app calls. */
public class StyleTransfer {
    public static Bitmap[] applyStyle(Context a, Bitmap[] b, String c) { return null; }
}
