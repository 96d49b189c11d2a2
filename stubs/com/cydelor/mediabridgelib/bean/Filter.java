// Stand-in for the media bridge engine's filter description (com.cydelor.mediabridgelib.bean.Filter):
// a filter resource folder and its names, as the render engines take it. The folder (under the
// assets when the path is relative) may hold config.json with its names, strength and colour matrix.
package com.cydelor.mediabridgelib.bean;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Filter {
    public static final String CONFIG = "config.json";
    public String mRoot;
    public String path;
    public String name;
    public String englishName;
    public String parentName;
    public float percent = 1f;
    public boolean needDecrypt;
    private float[] colorMatrix;
    private final Map<String, String> names = new HashMap<>();

    public Filter(Context context, String path) {
        this(context, path, false);
    }

    public Filter(Context context, String path, boolean needDecrypt) {
        this.path = path;
        this.mRoot = path;
        this.needDecrypt = needDecrypt;
        if (path != null) {
            String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
            this.name = trimmed.substring(trimmed.lastIndexOf('/') + 1);
            this.englishName = this.name;
            readConfig(context);
        }
    }

    private void readConfig(Context context) {
        String json = readText(context, path + "/" + CONFIG);
        if (json == null) {
            return;
        }
        try {
            JSONObject o = new JSONObject(json);
            name = o.optString("name", name);
            englishName = o.optString("englishName", englishName);
            percent = (float) o.optDouble("percent", percent);
            JSONObject localized = o.optJSONObject("names");
            if (localized != null) {
                for (java.util.Iterator<String> it = localized.keys(); it.hasNext(); ) {
                    String lang = it.next();
                    names.put(lang, localized.optString(lang));
                }
            }
            JSONArray m = o.optJSONArray("matrix");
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
            ByteArrayOutputStream out = new ByteArrayOutputStream();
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

    /** The name in the given language, else the default name. */
    public String getName(String language) {
        String localized = language == null ? null : names.get(language.toLowerCase(Locale.ROOT));
        return localized != null && !localized.isEmpty() ? localized : name;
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

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getName(Context context) {
        return name;
    }

    public void setName(String name, String englishName) {
        this.name = name;
        this.englishName = englishName;
    }

    public String getEnglishName() {
        return englishName;
    }

    public String getParentName() {
        return parentName;
    }

    public float getPercent() {
        return percent;
    }

    public boolean getNeedDecrypt() {
        return needDecrypt;
    }

    public void setNeedDecrypt(boolean needDecrypt) {
        this.needDecrypt = needDecrypt;
    }

    public static String getThumbAssetsPath(String path) {
        return path + "/thumb.png";
    }
}
