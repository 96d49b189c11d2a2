/*
 * Handles shop resource events for non-filter resources: a delete removes the record's download
 * folder, found through ResourcePathResolver, with all its contents; a ready notice is only
 * logged.
 */
package com.cydelor.advanceditor.editbase.util;

import android.content.Context;
import android.util.Log;

import com.cydelor.advanceditor.editbase.base.ResourceInfo;
import com.cydelor.advanceditor.editbase.resource.shop.path.ResourcePathResolver;

import java.io.File;

/** Applies shop resource events other than filters: deletes remove the downloaded folder. */
public class ResourceNotifier {
    public static void onResourceDeleted(Context context, ResourceInfo info) {
        delete(new File(ResourcePathResolver.getDownloadedPath(info)));
    }

    public static void onResourceNotified(Context context, ResourceInfo info) {
        Log.d("ResourceNotifier", "resource ready: " + info.getCategory() + "/" + info.getEventname());
    }

    /**
     * Children go first because a folder must be empty before it can be removed; a plain file
     * lists as null and is deleted directly.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        file.delete();
    }
}
