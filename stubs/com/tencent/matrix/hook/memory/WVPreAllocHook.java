// Stand-in for Tencent Matrix's WVPreAllocHook (com.tencent.matrix:matrix-hooks, not served): a
// native memory hook, here a plain object that HookManager keeps. b is the instance the app names.
package com.tencent.matrix.hook.memory;

public class WVPreAllocHook {
    public static final WVPreAllocHook b = new WVPreAllocHook();

    private WVPreAllocHook() {
    }
}
