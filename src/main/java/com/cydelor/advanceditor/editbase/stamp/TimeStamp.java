package com.cydelor.advanceditor.editbase.stamp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** A stamp that shows the current date and time in its pattern. */
public class TimeStamp extends Stamp {
    private final String pattern;

    public TimeStamp(String pattern) {
        super(null);
        this.pattern = pattern;
    }

    public String getPattern() {
        return pattern;
    }

    public String getText() {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }

    @Override
    public String toString() {
        return "time_" + pattern;
    }
}
