package com.cydelor.service.abtest;

import java.util.HashMap;
import java.util.Map;

/** The A/B test values this install takes part in; with none assigned, every key reads null. */
public class AbTestManager {
    private static final AbTestManager INSTANCE = new AbTestManager();
    private final Map<String, String> values = new HashMap<>();

    public static AbTestManager getInstance() {
        return INSTANCE;
    }

    public String getValue(String key) {
        return values.get(key);
    }
}
