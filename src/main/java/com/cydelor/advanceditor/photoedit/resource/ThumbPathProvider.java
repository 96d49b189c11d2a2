package com.cydelor.advanceditor.photoedit.resource;

import com.cydelor.advanceditor.editbase.AppConfig;
import com.cydelor.base.util.FileUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The thumbnails of the muscle effects in the assets, in groups: abs (mode 46) has a male and a
 * female group, pecs (mode 47) one. Each effect is a folder holding thumb.jpg and, beside it, the
 * effect picture m.png.
 */
public class ThumbPathProvider {

    public static List<List<String>> getThumbPathGroups(int editMode) {
        List<List<String>> groups = new ArrayList<>();
        if (editMode == 46) {
            groups.add(list("muscle/abs/male"));
            groups.add(list("muscle/abs/female"));
        } else if (editMode == 47) {
            groups.add(list("muscle/pecs"));
        }
        return groups;
    }

    private static List<String> list(String folder) {
        List<String> paths = new ArrayList<>();
        try {
            for (String effect : FileUtil.listAssetFolders(AppConfig.getInstance().appContext, folder)) {
                paths.add(folder + "/" + effect + "/thumb.jpg");
            }
        } catch (IOException ignored) {
            // no effects of this group
        }
        return paths;
    }
}
