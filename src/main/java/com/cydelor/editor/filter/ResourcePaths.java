package com.cydelor.editor.filter;

import java.io.File;

/** Where a filter resource lives: under the assets' filter folder, or in the download folder. */
public class ResourcePaths {
    public static String getAssetPath(Resource resource) {
        return FilterConstants.FILTER_ASSET_DIR + "/" + resource.fileName;
    }

    public static String getDownloadPath(Resource resource) {
        File dir = new File(resource.getContext().getFilesDir(), FilterConstants.FILTER_ASSET_DIR);
        return new File(dir, String.valueOf(resource.fileName)).getAbsolutePath();
    }
}
