package com.cydelor.advanceditor.editbase.stamp;

import android.content.Context;
import java.util.List;

public class StampCategoryFactory {
    public static List<StampCategory> getCates(Context a) { return null; }
    public static void reset() { }
}
