package com.cydelor.mediabridgelib.detect;

/** Stand-in for the media bridge SDK's face tracking precision (not served). */
public enum PrecisionType {
    NORMAL, MIDDLE, HIGH
}
