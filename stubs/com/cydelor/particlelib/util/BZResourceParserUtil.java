package com.cydelor.particlelib.util;

import android.content.Context;

/** Stand-in for the BZResourceParserUtil class of an outside engine/SDK that is not served: only the members this app calls. */
public class BZResourceParserUtil {
    public static void init(Context a) { }
}
