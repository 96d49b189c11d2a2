/*
 * Plugs the rttracker module into the media bridge library's IBridgeFactory, handing out the
 * detect helper and the tracker through their getInstance accessors.
 */
package com.lanrovo.rttracker.factory;

import com.lanrovo.rttracker.detect.RtTracker;
import com.lanrovo.rttracker.detect.RtTrackerDetectHelper;
import com.cydelor.mediabridgelib.abstractor.IBridgeFactory;
import com.cydelor.mediabridgelib.detect.IDetectInterface;
import com.cydelor.mediabridgelib.detect.ITracker;

public class RtTrackerFactory implements IBridgeFactory {

    @Override
    public IDetectInterface getDetectInstance() {
        return RtTrackerDetectHelper.getInstance();
    }

    @Override
    public ITracker getTrackerInstance() {
        return RtTracker.getInstance();
    }
}
