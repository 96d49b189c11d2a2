/*
 * Builds, for one makeup type, the list of materials found under that type's assets folder, each a
 * local MakeupTemplate rooted at its own subfolder.
 */
package com.cydelor.advanceditor.photoedit.beautyMakeup.adapter;

import android.content.Context;

import com.cydelor.advanceditor.editbase.engine.MakeupType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The makeup materials that ship in assets: beautyMakeup/&lt;type&gt;/&lt;name&gt;/. Each type's
 * list starts with a "None" entry that clears that part.
 */
public class FacialMakeupBean {
    private static final String ROOT = "beautyMakeup";

    public static FacialMakeupBean getJSonFromAsset(Context context) {
        // Nothing is read here; getTemplate lists the materials of each type when asked.
        return new FacialMakeupBean();
    }

    public List<MakeupTemplate> getTemplate(Context context, MakeupType type) {
        List<MakeupTemplate> list = new ArrayList<>();
        // Locale.ROOT keeps the folder name the same whatever the device language.
        String dir = ROOT + "/" + type.name().toLowerCase(Locale.ROOT);
        list.add(new MakeupTemplate(context, dir, "None", type, true));
        try {
            String[] names = context.getAssets().list(dir);
            if (names != null) {
                // Sorted so the materials appear in name order.
                Arrays.sort(names);
                for (String name : names) {
                    list.add(new MakeupTemplate(context, dir + "/" + name, name, type, true));
                }
            }
        } catch (IOException ignored) {
        }
        return list;
    }
}
