package com.cydelor.fxeditor;

/** The purchase name of a lockable editor feature (by its edit mode). */
public class ResourceNameMapper {
    public static String getPurchaseName(int mode) {
        switch (mode) {
            case 2: return "stamp";
            case 4: return "filter";
            case 11: return "makeup";
            case 16: return "frame";
            case 21: return "font";
            case 49: return "beauty_makeup";
            default: return "feature_" + mode;
        }
    }
}
