// Stand-in for Tencent Matrix's DeviceUtil (com.tencent.matrix:matrix-hooks, not served). a() is
// the name the app calls: true when this process runs 64-bit.
package com.tencent.matrix.util;

public class DeviceUtil {
    private DeviceUtil() {
    }

    public static boolean a() {
        return android.os.Process.is64Bit();
    }
}
