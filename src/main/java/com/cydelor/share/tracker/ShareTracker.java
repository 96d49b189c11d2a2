/*
 * Builds an ACTION_SEND intent for one picture or video and starts it toward the app tied to a
 * share item id. The stream uri is the given video uri when there is one. Otherwise it is a
 * content uri made from the file path through the app's FileProvider authority. The MIME type
 * given at construction goes on the intent. fromActivity is set separately and only appears in the
 * log line written after each share.
 */
package com.cydelor.share.tracker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.cydelor.share.module.ShareItem;

import java.io.File;

/** Shares a saved picture (or video) to the app of a share item. */
public class ShareTracker {
    private final String path;
    private final Uri videoUri;
    private final String type;
    private int fromActivity;

    public ShareTracker(String path, Uri videoUri, String type) {
        this.path = path;
        this.videoUri = videoUri;
        this.type = type;
    }

    public void setFromActivity(int fromActivity) {
        this.fromActivity = fromActivity;
    }

    /** Sends the content to the share item's app, or to the system chooser without one. */
    public void share(Activity activity, int shareId) {
        Uri uri = videoUri;
        if (uri == null && path != null) {
            File file = new File(path);
            try {
                // The authority is the package name plus ".provider". A file outside the
                // provider's configured roots makes getUriForFile throw IllegalArgumentException,
                // and a plain file uri is used instead.
                uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
            } catch (IllegalArgumentException e) {
                uri = Uri.fromFile(file);
            }
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The loop does not stop at the first match, so when several items share the id, the last
        // one with a package sets the target.
        for (ShareItem item : ShareItem.values()) {
            if (item.getId() == shareId && item.getPackageName() != null) {
                intent.setPackage(item.getPackageName());
            }
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no installed app handles the intent with that package, the package is cleared
            // and the same intent is sent through a chooser.
            intent.setPackage(null);
            activity.startActivity(Intent.createChooser(intent, null));
        }
        Log.d("ShareTracker", "share " + shareId + " from " + fromActivity);
    }

    public static void onShareResume() {
        Log.d("ShareTracker", "share screen resumed");
    }
}
