// Stand-in for the particle effect library's resource parser set-up (a native engine, not served): nothing to load.
package com.cydelor.particlelib.util;

import android.content.Context;

public class BZResourceParserUtil {
    public static void init(Context context) {
    }
}
