/*
 * Static helpers: a connectivity check on the active network, right-to-left detection from the
 * default locale, quiet closing of a Closeable, and an assertion that only fires while DEBUG is
 * set.
 */
package com.cydelor.mediabridgelib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.view.View;

import java.io.Closeable;
import java.util.Locale;

/** Small helpers of the media bridge library. */
public class CommonUtil {
    public static boolean DEBUG = false;

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as offline instead of causing a crash.
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network the info is null, which also gives false.
        return info != null && info.isConnected();
    }

    public static boolean isRtlLanguage() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Only delegates, so the result follows the default locale rather than any view's layout
     * direction.
     */
    public static boolean isRtlLayout() {
        return isRtlLanguage();
    }

    public static void closeSilently(Closeable closeable) {
        if (closeable != null) {
            // A null argument is ignored, and any exception from close is swallowed.
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    public static void Assert(boolean condition) {
        // While DEBUG is false, a false condition passes silently.
        if (DEBUG && !condition) {
            throw new AssertionError();
        }
    }
}
