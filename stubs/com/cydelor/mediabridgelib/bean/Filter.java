// Stand-in for the media bridge engine's filter description (com.cydelor.mediabridgelib.bean.Filter):
// a filter resource folder and its names, as the render engines take it.
package com.cydelor.mediabridgelib.bean;

import android.content.Context;

public class Filter {
    public String mRoot;
    public String path;
    public String name;
    public String englishName;
    public String parentName;
    public float percent = 1f;
    public boolean needDecrypt;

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
        }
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
