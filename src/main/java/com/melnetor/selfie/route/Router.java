package com.melnetor.selfie.route;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * The legacy app's router: screens annotated with @Activity are found by path among the
 * modules added ("module.path" class names of the screens' packages are tried in turn).
 */
public class Router {
    private static Context application;
    private static boolean log;
    private static final List<String> modules = new ArrayList<>();

    public static void init(Context app) {
        application = app.getApplicationContext();
    }

    public static void enableLog(boolean enable) {
        log = enable;
    }

    public static void addModuleName(String... names) {
        for (String n : names) {
            if (!modules.contains(n)) {
                modules.add(n);
            }
        }
    }

    public static List<String> getModules() {
        return modules;
    }

    /** An intent for the screen registered under the path, or null when none is. */
    public static Intent build(Context context, String path, Class<?>... candidates) {
        for (Class<?> c : candidates) {
            Activity a = c.getAnnotation(Activity.class);
            if (a != null && a.path().equals(path)) {
                return new Intent(context, c);
            }
        }
        return null;
    }
}
