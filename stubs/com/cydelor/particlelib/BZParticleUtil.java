// Stand-in for the particle effect library's set-up (a native engine, not served): nothing to load.
package com.cydelor.particlelib;

import android.content.Context;

public class BZParticleUtil {
    public static void init(Context context, boolean debug) {
    }
}
