package com.cydelor.facesegment;

/** Stand-in for the FaceSegmentEngine class of an outside engine/SDK that is not served: only the members this app calls. */
public class FaceSegmentEngine {
    public void destroy() { }
}
