package com.cydelor.beautyedit.manual.course;

import android.content.Context;

/** The tutorial of a tool with a manual mode. */
public class ManualCourseDialog extends CourseDialog {
    public ManualCourseDialog(Context context, int featureType) {
        super(context, featureType);
    }
}
