// Stand-in for the native real-time tracker library's face detector (not served; it wraps a native library).
package com.lanrovo.rttracker.detect;

import com.cydelor.mediabridgelib.detect.IDetectInterface;

public class RtTrackerDetectHelper implements IDetectInterface {
    private static final RtTrackerDetectHelper INSTANCE = new RtTrackerDetectHelper();

    public static RtTrackerDetectHelper getInstance() {
        return INSTANCE;
    }
}
