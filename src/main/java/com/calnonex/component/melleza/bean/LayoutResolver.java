package com.calnonex.component.melleza.bean;

import java.util.HashMap;
import java.util.Map;

/**
 * The template layouts resolved so far, by template root path; the editor clears them when it
 * closes.
 */
public final class LayoutResolver {
    public static final LayoutResolver INSTANCE = new LayoutResolver();

    private final Map<String, Layout> layouts = new HashMap<>();

    private LayoutResolver() {
    }

    public synchronized Layout get(String rootPath) {
        return layouts.get(rootPath);
    }

    public synchronized void put(String rootPath, Layout layout) {
        layouts.put(rootPath, layout);
    }

    public synchronized void clear() {
        layouts.clear();
    }
}
