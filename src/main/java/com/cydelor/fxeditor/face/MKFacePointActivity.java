package com.cydelor.fxeditor.face;

public class MKFacePointActivity {
}
