package com.cydelor.facesegment;

/** Stand-in for the FaceSegmentManager class of an outside engine/SDK that is not served: only the members this app calls. */
public class FaceSegmentManager {
    private static final FaceSegmentManager INSTANCE = new FaceSegmentManager();
    public static FaceSegmentManager getInstance() { return INSTANCE; }
}
