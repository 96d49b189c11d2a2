package com.cydelor.beautyedit;

import com.cydelor.advanceditor.editbase.face.FaceModel;

/** The face model fed with points placed by hand when the detector finds no face. */
public class FacialOutlineModel extends FaceModel {
}
