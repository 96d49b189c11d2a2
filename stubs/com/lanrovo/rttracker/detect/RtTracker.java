// Stand-in for the native real-time tracker library's face tracker (not served; it wraps a native library).
package com.lanrovo.rttracker.detect;

import com.cydelor.mediabridgelib.detect.ITracker;

public class RtTracker implements ITracker {
    private static final RtTracker INSTANCE = new RtTracker();

    public static RtTracker getInstance() {
        return INSTANCE;
    }
}
