package com.cydelor.render.constant;

/** Stand-in for the scale types of the native render view (not served). */
public enum ScaleType {
    CENTER, FILL
}
