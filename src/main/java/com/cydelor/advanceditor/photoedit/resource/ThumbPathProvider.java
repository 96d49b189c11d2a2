package com.cydelor.advanceditor.photoedit.resource;

import android.content.res.AssetManager;

import com.cydelor.advanceditor.editbase.AppConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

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
        AssetManager assets = AppConfig.getInstance().appContext.getAssets();
        try {
            String[] names = assets.list(folder);
            if (names != null) {
                // the effect folders, once each (some asset readers also list the files inside)
                Set<String> effects = new TreeSet<>();
                for (String name : names) {
                    effects.add(name.split("/")[0]);
                }
                for (String effect : effects) {
                    paths.add(folder + "/" + effect + "/thumb.jpg");
                }
            }
        } catch (IOException ignored) {
            // no effects of this group
        }
        return paths;
    }
}
