package com.cydelor.fxeditor.share;

import java.util.HashMap;
import java.util.Map;

/** The share screen's parameters, kept for the events it logs. */
public class ParamLogger {
    private static final Map<String, Object> PARAMS = new HashMap<>();

    public static void putString(String key, String value) {
        PARAMS.put(key, value);
    }

    public static void putInt(String key, int value) {
        PARAMS.put(key, value);
    }

    public static Object get(String key) {
        return PARAMS.get(key);
    }
}
