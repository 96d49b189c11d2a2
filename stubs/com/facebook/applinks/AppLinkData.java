// Stand-in for the Facebook SDK's AppLinkData (com.facebook.android:facebook-applinks). It reads an
// App Link that an activity was opened with ("al_applink_data" extra, or the intent's data). A
// deferred link would come from Facebook's servers, which this stand-in never asks: the fetch
// answers "no link" unless a test's own setDeferredTargetUri call gave one.
package com.facebook.applinks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class AppLinkData {
    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private static Uri deferredTargetUri;

    private final Uri targetUri;

    private AppLinkData(Uri targetUri) {
        this.targetUri = targetUri;
    }

    public Uri getTargetUri() {
        return targetUri;
    }

    public static void fetchDeferredAppLinkData(Context context, CompletionHandler handler) {
        Uri uri;
        synchronized (AppLinkData.class) {
            uri = deferredTargetUri;
        }
        handler.onDeferredAppLinkDataFetched(uri == null ? null : new AppLinkData(uri));
    }

    public static AppLinkData createFromActivity(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent == null) {
            return null;
        }
        Bundle applinkData = intent.getBundleExtra("al_applink_data");
        if (applinkData == null) {
            return null;
        }
        String target = applinkData.getString("target_url");
        return new AppLinkData(target != null ? Uri.parse(target) : intent.getData());
    }

    /** For tests: the deferred link that Facebook would hand back for this install. */
    public static synchronized void setDeferredTargetUri(Uri uri) {
        deferredTargetUri = uri;
    }
}
