/*
 * The built-in category holding one TimeStamp per pattern, in array order; its "time" root is
 * never scanned because getStamps is overridden.
 */
package com.cydelor.advanceditor.editbase.stamp;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** The built-in category of date and time stamps. */
public class TimeStampCategory extends StampCategory {
    private static final String[] PATTERNS = {"yyyy.MM.dd", "HH:mm", "yyyy-MM-dd HH:mm", "MMM dd, yyyy", "EEEE"};

    public TimeStampCategory(Context context) {
        super(context, "time");
        setName("Time");
    }

    /**
     * New stamp objects are built on every call.
     */
    @Override
    public List<Stamp> getStamps() {
        List<Stamp> stamps = new ArrayList<>();
        for (String p : PATTERNS) {
            stamps.add(new TimeStamp(p));
        }
        return stamps;
    }
}
