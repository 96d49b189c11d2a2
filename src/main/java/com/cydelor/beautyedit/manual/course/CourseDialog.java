package com.cydelor.beautyedit.manual.course;

public class CourseDialog {
    public boolean isShowing() { return false; }
    public void destroy() { }
    public void pause() { }
    public void resume() { }
    public void show() { }
}
