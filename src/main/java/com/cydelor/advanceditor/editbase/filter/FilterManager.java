package com.cydelor.advanceditor.editbase.filter;

import android.content.Context;

import com.cydelor.mediabridgelib.bean.Filter;
import com.cydelor.render.param.FilterParam;
import com.cydelor.store.extension.model.DownloadPaths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The filters the editor offers: the built-in ones from the assets ("filters/", with "origin"
 * first as the no-effect filter) followed by those of the downloaded filter packages.
 */
public class FilterManager {
    public static final String ASSET_ROOT = "filters";
    public static final String ORIGIN = ASSET_ROOT + "/origin";

    private static Context appContext;
    private static final List<Filter> builtIn = new ArrayList<>();
    private static final List<Filter> filters = new ArrayList<>();
    private static final List<Filter> allFilters = new ArrayList<>();
    private static final List<FilterLoader> loaders = new ArrayList<>();

    /** Loads the built-in filters. */
    public static synchronized void initFilters(Context context) {
        appContext = context.getApplicationContext();
        builtIn.clear();
        builtIn.add(new Filter(appContext, ORIGIN));
        for (Filter f : new FilterLoader(appContext, ASSET_ROOT).load()) {
            if (!ORIGIN.equals(f.mRoot)) {
                builtIn.add(f);
            }
        }
        refresh();
    }

    /** Loads the filter packages downloaded from the shop. */
    public static synchronized void initFilterResources(Context context) {
        appContext = context.getApplicationContext();
        loaders.clear();
        File dir = new File(DownloadPaths.getResourceDir(), "4");
        String[] names = dir.list();
        if (names != null) {
            java.util.Arrays.sort(names);
            for (String name : names) {
                FilterLoader loader = new FilterLoader(appContext, new File(dir, name).getAbsolutePath());
                if (loader.getFilters() != null) {
                    loaders.add(loader);
                }
            }
        }
        refresh();
    }

    /** Rebuilds the lists from the built-in filters and the loaded packages. */
    public static synchronized void refresh() {
        filters.clear();
        filters.addAll(builtIn);
        allFilters.clear();
        allFilters.addAll(builtIn);
        for (FilterLoader loader : loaders) {
            List<Filter> loaded = loader.getFilters();
            if (loaded != null) {
                filters.addAll(loaded);
                allFilters.addAll(loaded);
            }
        }
    }

    public static List<Filter> getFilters() {
        return filters;
    }

    /** The filters, loading the built-in and downloaded ones on first use. */
    public static List<Filter> getFilters(Context context) {
        if (builtIn.isEmpty()) {
            initFilters(context);
            initFilterResources(context);
        }
        return filters;
    }

    public static List<Filter> getAllFilters() {
        return allFilters;
    }

    public static List<FilterLoader> getLoaders() {
        return loaders;
    }

    /** A loader for a filter package, added to the loaders; null when it holds no filter. */
    public static FilterLoader createLoader(String path) {
        FilterLoader loader = new FilterLoader(appContext, path);
        if (loader.getFilters() == null) {
            return null;
        }
        loaders.add(loader);
        refresh();
        return loader;
    }

    public static Filter getDefaultFilter() {
        return builtIn.isEmpty() ? new Filter(appContext, ORIGIN) : builtIn.get(0);
    }

    public static boolean isNoEffect(Filter filter) {
        return filter == null || ORIGIN.equals(filter.mRoot);
    }

    /** The name a filter is locked and counted under. */
    public static String getFilterType(Filter filter) {
        return filter == null ? null : filter.getEnglishName();
    }

    /** The render parameter that applies the filter at its default strength. */
    public static FilterParam toFilterData(Filter filter) {
        FilterParam param = new FilterParam();
        param.path = filter.getPath();
        param.strength = filter.getPercent();
        param.colorMatrix = filter.getColorMatrix();
        param.enable = !isNoEffect(filter);
        param.pathChanged = true;
        param.dirty = true;
        return param;
    }
}
