// Stand-in for the media bridge SDK's detector factory type (not served): what a tracker library hands the SDK.
package com.cydelor.mediabridgelib.abstractor;

import com.cydelor.mediabridgelib.detect.IDetectInterface;
import com.cydelor.mediabridgelib.detect.ITracker;

public interface IBridgeFactory {
    IDetectInterface getDetectInstance();

    ITracker getTrackerInstance();
}
