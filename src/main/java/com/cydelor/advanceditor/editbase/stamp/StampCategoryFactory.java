/*
 * Builds the local stamp categories once and caches them: the time category first, then each
 * sub-folder of store category 7 that holds at least one picture, sorted by path. reset drops the
 * cache so the next getCates scans the disk again.
 */
package com.cydelor.advanceditor.editbase.stamp;

import android.content.Context;

import com.cydelor.store.extension.model.DownloadPaths;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The local stamp categories: the time stamps, then each downloaded stamp package (store category 7). */
public class StampCategoryFactory {
    /**
     * Null until the first getCates and again after reset.
     */
    private static List<StampCategory> cates;

    public static synchronized List<StampCategory> getCates(Context context) {
        if (cates == null) {
            cates = new ArrayList<>();
            cates.add(new TimeStampCategory(context));
            // Plain files are skipped, and a missing folder leaves only the time category.
            File[] dirs = new File(DownloadPaths.getResourceDir(), "7").listFiles(File::isDirectory);
            if (dirs != null) {
                Arrays.sort(dirs);
                for (File dir : dirs) {
                    StampCategory category = new StampCategory(context, dir.getAbsolutePath());
                    if (!category.isLocalStampsInvalid()) {
                        cates.add(category);
                    }
                }
            }
        }
        // A copy, so callers may change their list without touching the cache; the category
        // objects themselves are shared.
        return new ArrayList<>(cates);
    }

    public static synchronized void reset() {
        cates = null;
    }
}
