package com.cydelor.render.filter.engine;

import android.content.Context;

import com.cydelor.render.param.FilterParam;

/**
 * Stand-in for the render SDK's global filter engine (not served): it keeps the filter chosen
 * in the shop so that the camera and editor apply it next.
 */
public class FilterEngine {
    private static FilterEngine instance;
    private FilterParam filter;

    public static synchronized FilterEngine getInstance(Context context) {
        if (instance == null) {
            instance = new FilterEngine();
        }
        return instance;
    }

    public void setFilter(FilterParam filter) {
        this.filter = filter;
    }

    public FilterParam getFilter() {
        return filter;
    }
}
