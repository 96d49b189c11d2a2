// Stand-in for the render SDK's resource provider (not served): keeps the context it reads resources through.
package com.cydelor.render;

import android.content.Context;

public class ResProvider {
    private static Context context;

    public static void setContext(Context context) {
        ResProvider.context = context;
    }
}
