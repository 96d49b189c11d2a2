package com.cydelor.mediabridgelib.bean;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A colour filter package: a folder (under the assets when the path is relative, else on disk)
 * holding config.json with its names, default strength and colour matrix.
 */
public class Filter {
    public static final String CONFIG = "config.json";

    public String mRoot;
    public String path;
    public String englishName;
    public boolean needDecrypt;
    private String name;
    private int percent = 100;
    private float[] colorMatrix;
    private final Map<String, String> names = new HashMap<>();

    public Filter(Context context, String root) {
        this(context, root, false);
    }

    public Filter(Context context, String root, boolean needDecrypt) {
        this.mRoot = root;
        this.path = root;
        this.needDecrypt = needDecrypt;
        String base = root == null ? "" : new File(root).getName();
        this.name = base;
        this.englishName = base;
        readConfig(context);
    }

    private void readConfig(Context context) {
        if (mRoot == null) {
            return;
        }
        String json = readText(context, mRoot + "/" + CONFIG);
        if (json == null) {
            return;
        }
        try {
            JSONObject o = new JSONObject(json);
            name = o.optString("name", name);
            englishName = o.optString("englishName", englishName);
            percent = o.optInt("percent", percent);
            JSONObject localized = o.optJSONObject("names");
            if (localized != null) {
                for (java.util.Iterator<String> it = localized.keys(); it.hasNext(); ) {
                    String lang = it.next();
                    names.put(lang, localized.optString(lang));
                }
            }
            org.json.JSONArray m = o.optJSONArray("matrix");
            if (m != null && m.length() == 20) {
                colorMatrix = new float[20];
                for (int i = 0; i < 20; i++) {
                    colorMatrix[i] = (float) m.optDouble(i);
                }
            }
        } catch (Exception ignored) {
            // A broken config keeps the folder name and no colour change.
        }
    }

    /** Reads a text file from disk (absolute path) or from the assets (relative path). */
    public static String readText(Context context, String file) {
        try (InputStream in = file.startsWith("/") ? new FileInputStream(file)
                : context != null ? context.getAssets().open(file) : null) {
            if (in == null) {
                return null;
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /** The thumbnail kept beside a filter in the assets. */
    public static String getThumbAssetsPath(String root) {
        return root + "/thumb.png";
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    /** The name in the given language, else the default name. */
    public String getName(String language) {
        String localized = language == null ? null : names.get(language.toLowerCase(Locale.ROOT));
        return localized != null && !localized.isEmpty() ? localized : name;
    }

    public void setName(String language, String value) {
        names.put(language.toLowerCase(Locale.ROOT), value);
    }

    public String getEnglishName() {
        return englishName;
    }

    public String getParentName() {
        File parent = mRoot == null ? null : new File(mRoot).getParentFile();
        return parent == null ? "" : parent.getName();
    }

    public int getPercent() {
        return percent;
    }

    /** The 4x5 colour matrix of the filter, or null for no colour change. */
    public float[] getColorMatrix() {
        return colorMatrix;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Filter && mRoot != null && mRoot.equals(((Filter) o).mRoot);
    }

    @Override
    public int hashCode() {
        return mRoot == null ? 0 : mRoot.hashCode();
    }
}
