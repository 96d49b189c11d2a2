// Stand-in for Tencent Matrix's HookManager (com.tencent.matrix:matrix-hooks, not served). The
// real one installs native hooks into the process; this one keeps the hooks it is given and
// installs nothing. f (the instance), a (add a hook) and c (commit) are the names the app calls.
package com.tencent.matrix.hook;

import java.util.ArrayList;
import java.util.List;

public class HookManager {
    public static final HookManager f = new HookManager();

    private final List<Object> hooks = new ArrayList<>();
    private boolean committed;

    private HookManager() {
    }

    public synchronized HookManager a(Object hook) {
        if (hook != null && !hooks.contains(hook)) {
            hooks.add(hook);
        }
        return this;
    }

    /** Commits the hooks added so far; the stand-in installs none, so it never fails. */
    public synchronized void c() throws HookFailedException {
        committed = true;
    }

    public static class HookFailedException extends Exception {
        public HookFailedException(String message) {
            super(message);
        }
    }
}
