/*
 * Rebuilds the list of downloaded packages from disk by walking the resource directory two levels
 * deep. Each subfolder with an all-digit name is a category, and each directory inside it becomes
 * one package. A package gets that category number and takes its folder name as both event name
 * and title.
 */
package com.cydelor.store.util;

import android.content.Context;

import com.cydelor.store.extension.model.DownloadPaths;
import com.cydelor.store.extension.model.info.ShopResourcePackageV2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The packages already downloaded, read back from the store's folders. */
public class ResourceHelper {
    public static List<ShopResourcePackageV2> getLocalPackages(Context context) {
        List<ShopResourcePackageV2> result = new ArrayList<>();
        File[] categories = new File(DownloadPaths.getResourceDir()).listFiles();
        // An absent or unreadable resource directory yields an empty list rather than null.
        if (categories == null) {
            return result;
        }
        for (File category : categories) {
            File[] packages = category.listFiles();
            // Plain files and folders with non-digit names are skipped, so parseInt below only
            // sees digit strings.
            if (packages == null || !category.getName().matches("\\d+")) {
                continue;
            }
            for (File p : packages) {
                if (p.isDirectory()) {
                    ShopResourcePackageV2 pkg = new ShopResourcePackageV2();
                    pkg.setCategory(Integer.parseInt(category.getName()));
                    pkg.setEventName(p.getName());
                    pkg.setTitle(p.getName());
                    result.add(pkg);
                }
            }
        }
        return result;
    }
}
