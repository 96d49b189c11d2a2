package com.cydelor.beautyedit.manual.course;

public class ManualCourseDialog {
}
