// Stand-in for the Adjust SDK's LogLevel (com.adjust.sdk, not served). SUPRESS is the SDK's own
// spelling.
package com.adjust.sdk;

public enum LogLevel {
    VERBOSE, INFO, ERROR, SUPRESS
}
