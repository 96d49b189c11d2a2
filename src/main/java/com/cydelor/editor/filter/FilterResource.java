/*
 * Loads a filter pack's config.json from the resource path and turns it into a cached list of
 * Filter objects and a display name. getFilters and getName both parse the same file and share
 * mLocalizedName and mDefaultName, so whichever runs first fills the names for the other, and
 * getEnglishName relies on getName for that. getLocalizedName picks the name key that best matches
 * the device locale.
 */
package com.cydelor.editor.filter;

import android.content.Context;
import android.text.TextUtils;

import com.cydelor.advanceditor.editbase.util.StringDecoder;
import com.cydelor.advanceditor.editbase.util.LogUtil;
import com.cydelor.mediabridgelib.bean.Filter;
import com.cydelor.base.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterResource extends Resource {
    public static final String CONFIG = "config.json";
    /**
     * Null until getFilters parses a non-empty config; after that the same list is returned on
     * every call, even a partial one left by a parse error.
     */
    protected List<Filter> mFilters;
    protected String mLocalizedName = null;
    protected String mDefaultName = null;

    public FilterResource(Context context) {
        super(context);
    }

    protected String decodeFirstChar(String source) {
        return StringDecoder.getInstance().decode(source);
    }

    /**
     * Returns the plain "name" entry; the getName call is there only to fill mDefaultName if
     * nothing has parsed the config yet.
     */
    public String getEnglishName(Context pContext) {
        getName(pContext);
        return mDefaultName;
    }

    public List<Filter> getFilters(Context context) {
        if (mFilters != null) {
            return mFilters;
        }

        // Parse the config file.
        String config = getResPath() + File.separator + CONFIG;
        String jsonString = FileUtil.readString(context, config, false);
        // An unreadable or empty config returns null without caching anything, so a later call
        // reads the file again.
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        }

        mFilters = new ArrayList<>();
        try {
            JSONObject obj = new JSONObject(jsonString);
            mLocalizedName = getLocalizedName(obj);
            // This runs after mLocalizedName is set; a config without "name" leaves mDefaultName
            // null and the list is still parsed.
            mDefaultName = obj.optString("name", null);
            JSONArray array = obj.getJSONArray("list");
            int count = array.length();
            // The decoded localized name is prefixed to every entry path to form each filter's
            // name, which is set together with the default name.
            String prefix = decodeFirstChar(mLocalizedName);
            for (int i = 0; i < count; i++) {
                String path = array.getString(i);
                // Each list entry is a path relative to the resource directory.
                Filter filter = new Filter(context, getResPath() + "/" + path, true);
                filter.setName(prefix + path, mDefaultName);
                mFilters.add(filter);
                LogUtil.e("FilterResource", "Filter mLocalizedName： " + mLocalizedName + " mDefaultName " + mDefaultName + " filter path " + filter.getPath());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mFilters;
    }

    /**
     * get language name for config file
     */
    protected String getLocalizedName(JSONObject json) throws JSONException {
        // Tries the most specific key first: on a zh_CN device it looks for name_zh_CN, then
        // name_zh, then name, and returns null if none exists.
        String language = Locale.getDefault().getLanguage();
        String locale = language + "_" + Locale.getDefault().getCountry();
        String key = "name_" + locale;
        if (json.has(key)) {
            return json.getString(key);
        }
        key = "name_" + language;
        if (json.has(key)) {
            return json.getString(key);
        }
        if (json.has("name")) {
            return json.getString("name");
        }

        return null;
    }

    public String getName(Context context) {
        LogUtil.e("FilterResource", "res path： " + getResPath());
        // Parses only while no localized name is cached; otherwise the cached names are returned
        // without reading the file.
        if (TextUtils.isEmpty(mLocalizedName)) {
            String name = null;
            String config = getResPath() + File.separator + CONFIG;
            String jsonString;
            jsonString = FileUtil.readString(context, config, true);
            try {
                if (!TextUtils.isEmpty(jsonString)) {
                    JSONObject obj = new JSONObject(jsonString);
                    name = getLocalizedName(obj);
                    mLocalizedName = name;
                    // Unlike getFilters, a missing "name" key throws here, after mLocalizedName is
                    // already set, so the localized name is kept and mDefaultName keeps its
                    // earlier value.
                    mDefaultName = obj.getString("name");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                LogUtil.e("FilterResource", "exception: " + e.getMessage());
            }
            // With neither name found, this falls back to the resource's file name and caches
            // nothing.
            if (mLocalizedName == null && mDefaultName == null) {
                return getFileName();
            }
        }
        LogUtil.e("FilterResource", "mLocalizedName： " + mLocalizedName + " mDefaultName " + mDefaultName);

        return !TextUtils.isEmpty(mLocalizedName) ? mLocalizedName : mDefaultName;
    }

    @Override
    public boolean isAssetResource() {
        return super.isAssetResource();
    }

    @Override
    public boolean isDownloaded() {
        // A downloaded pack counts only once its config.json exists, which is stricter than the
        // base check for any non-empty directory.
        if (isAssetResource()) {
            return true;
        }
        File f = new File(getResPath(), "config.json");
        return f.exists();
    }

}
