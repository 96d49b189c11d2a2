package com.cydelor.beautyedit;

import com.cydelor.advanceditor.editbase.face.FaceModel;

/** Creates the face models of the editor. */
public class FaceModelFactory {
    /** The real-time outline model, driven by the face detector. */
    public static FaceModel createRtFacialOutline() {
        return new FaceModel();
    }

    public static FacialOutlineModel createFacialOutline() {
        return new FacialOutlineModel();
    }
}
