// Stand-in for Tencent Matrix's PthreadHook (com.tencent.matrix:matrix-hooks, not served): a
// native thread hook. It keeps the settings the app gives it and hooks nothing. The one-letter
// names are the ones the app calls: j (the instance), g/j/h (switches), f (a thread name pattern),
// i (take a builder's settings), and the builder a_2 with b (a switch) and a (a library pattern).
package com.tencent.matrix.hook.pthread;

import java.util.ArrayList;
import java.util.List;

public class PthreadHook {
    public static final PthreadHook j = new PthreadHook();

    private final boolean[] switches = new boolean[3];
    private final List<String> threadPatterns = new ArrayList<>();
    private a_2 config;

    private PthreadHook() {
    }

    public PthreadHook g(boolean enabled) {
        switches[0] = enabled;
        return this;
    }

    public PthreadHook j(boolean enabled) {
        switches[1] = enabled;
        return this;
    }

    public PthreadHook h(boolean enabled) {
        switches[2] = enabled;
        return this;
    }

    public PthreadHook f(String threadPattern) {
        threadPatterns.add(threadPattern);
        return this;
    }

    public PthreadHook i(a_2 builder) {
        config = builder;
        return this;
    }

    public static class a_2 {
        private boolean enabled;
        private final List<String> libraryPatterns = new ArrayList<>();

        public a_2 b(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public a_2 a(String libraryPattern) {
            libraryPatterns.add(libraryPattern);
            return this;
        }
    }
}
