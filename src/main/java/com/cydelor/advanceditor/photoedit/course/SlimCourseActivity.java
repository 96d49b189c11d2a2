/*
 * Plays the bundled course/slim.mp4 tutorial video through CourseBaseActivity.
 */
package com.cydelor.advanceditor.photoedit.course;

public class SlimCourseActivity extends CourseBaseActivity {

    @Override
    protected String getVideoPath() {
        return "course/slim.mp4";
    }
}
