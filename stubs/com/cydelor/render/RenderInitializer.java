// Stand-in for the render SDK's set-up (a native engine, not served): the CPU stand-in renderer needs none.
package com.cydelor.render;

import android.content.Context;

public class RenderInitializer {
    public static void init(Context context) {
    }
}
