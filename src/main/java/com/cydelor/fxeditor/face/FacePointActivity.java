package com.cydelor.fxeditor.face;

public class FacePointActivity {
}
