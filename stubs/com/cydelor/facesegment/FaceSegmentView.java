package com.cydelor.facesegment;

/** Stand-in for the FaceSegmentView class of an outside engine/SDK that is not served: only the members this app calls. */
public class FaceSegmentView {
    public interface BokehType {
    }
    public interface OnActionUpListener {
    }
    public static Object BokehType;
}
