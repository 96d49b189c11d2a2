// Stand-in for Firebase Performance's Trace (com.google.firebase.perf.metrics.Trace). It keeps its
// attributes and whether it was stopped, and sends nothing.
package com.google.firebase.perf.metrics;

import java.util.HashMap;
import java.util.Map;

public class Trace {
    private final String name;
    private final Map<String, String> attributes = new HashMap<>();
    private boolean stopped;

    public Trace(String name) {
        this.name = name;
    }

    public void putAttribute(String attribute, String value) {
        attributes.put(attribute, value);
    }

    public void stop() {
        stopped = true;
    }
}
