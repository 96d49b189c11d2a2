package com.cydelor.beautyedit.ui;

public interface FacePointDisplayView {
    public interface Listener {
    }
    public interface OnFacePointChangeListener {
    }
}
