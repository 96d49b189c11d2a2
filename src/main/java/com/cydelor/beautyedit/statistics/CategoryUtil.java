package com.cydelor.beautyedit.statistics;

import com.cydelor.advanceditor.editbase.event.EventLogger;

/** The statistics name of a resource category. */
public class CategoryUtil {
    public static String getCategoryName(int category) {
        return EventLogger.getCategory(category);
    }
}
