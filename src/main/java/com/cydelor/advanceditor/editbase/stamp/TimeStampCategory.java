package com.cydelor.advanceditor.editbase.stamp;

public class TimeStampCategory {
}
