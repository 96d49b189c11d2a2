/*
 * Describes one makeup template folder. Its name is the folder's last path part unless that
 * folder's config.json gives a "name", and it counts as available whenever Filter.readText can
 * read that config.json.
 */
package com.cydelor.beautyedit.makeup;

import android.content.Context;

import com.cydelor.mediabridgelib.bean.Filter;

import java.io.File;

/** A makeup template: a folder (assets when relative) with config.json and a thumbnail. */
public class MakeupTemplate2 {
    protected final Context context;
    private final String path;
    private String name;

    public MakeupTemplate2(Context context, String path) {
        this.context = context.getApplicationContext();
        this.path = path;
        // The fallback name, kept when config.json is missing or has no "name".
        this.name = new File(path).getName();
        String json = Filter.readText(this.context, path + "/config.json");
        if (json != null) {
            try {
                // A JSON parse failure leaves the folder name in place.
                name = new org.json.JSONObject(json).optString("name", name);
            } catch (Exception ignored) {
            }
        }
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getThumbPath() {
        return path + "/thumb.png";
    }

    /** Whether the template's files are there. */
    public boolean isAvailable() {
        // The file is read again on each call, so the answer changes once a download writes it.
        return Filter.readText(context, path + "/config.json") != null;
    }
}
