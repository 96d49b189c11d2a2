package com.cydelor.advanceditor.editbase.filter;

import android.content.Context;

import com.cydelor.mediabridgelib.bean.Filter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the filters of one filter package: every sub-folder holding a config is a filter, and a
 * package that is itself a single filter gives just that one.
 */
public class FilterLoader {
    private final Context context;
    private final String path;
    private ArrayList<Filter> filters;

    public FilterLoader(Context context, String path) {
        this.context = context != null ? context.getApplicationContext() : null;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public ArrayList<Filter> load() {
        ArrayList<Filter> result = new ArrayList<>();
        if (path == null) {
            return result;
        }
        for (String child : list()) {
            String sub = path + "/" + child;
            if (Filter.readText(context, sub + "/" + Filter.CONFIG) != null) {
                result.add(new Filter(context, sub));
            }
        }
        if (result.isEmpty() && Filter.readText(context, path + "/" + Filter.CONFIG) != null) {
            result.add(new Filter(context, path));
        }
        filters = result;
        return result;
    }

    private String[] list() {
        try {
            String[] names = path.startsWith("/") ? new File(path).list()
                    : context.getAssets().list(path);
            if (names != null) {
                java.util.Arrays.sort(names);
                return names;
            }
        } catch (Exception ignored) {
        }
        return new String[0];
    }

    /** The loaded filters, loading them on first use; null when the package holds none. */
    public List<Filter> getFilters() {
        if (filters == null) {
            load();
        }
        return filters.isEmpty() ? null : filters;
    }
}
