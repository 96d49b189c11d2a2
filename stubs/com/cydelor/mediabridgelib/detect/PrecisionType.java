package com.cydelor.mediabridgelib.detect;

/** Stand-in for the PrecisionType class of an outside engine/SDK that is not served: only the members this app calls. */
public class PrecisionType {
    public static Object MIDDLE;
    public static Object NORMAL;
}
