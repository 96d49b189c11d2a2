package com.cydelor.advanceditor.photoedit.stamp.dialog;

public class EraserCourseDialog {
    public void pause() { }
    public void resume() { }
    public void show() { }
}
