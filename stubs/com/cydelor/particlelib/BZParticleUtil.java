package com.cydelor.particlelib;

import android.content.Context;

/** Stand-in for the BZParticleUtil class of an outside engine/SDK that is not served: only the members this app calls. */
public class BZParticleUtil {
    public static void init(Context a, boolean b) { }
}
