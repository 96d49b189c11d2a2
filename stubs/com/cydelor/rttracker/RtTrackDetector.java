// Stand-in for the native face tracker (RtTrackDetector): see FaceTracker.
package com.cydelor.rttracker;

import android.content.Context;

public class RtTrackDetector extends FaceTracker {
    public RtTrackDetector(Context context) {
        super(context);
    }
}
