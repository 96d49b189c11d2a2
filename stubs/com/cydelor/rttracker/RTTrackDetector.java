// Stand-in for the native face tracker (RTTrackDetector): see FaceTracker.
package com.cydelor.rttracker;

import android.content.Context;

public class RTTrackDetector extends FaceTracker {
    public RTTrackDetector(Context context) {
        super(context);
    }
}
