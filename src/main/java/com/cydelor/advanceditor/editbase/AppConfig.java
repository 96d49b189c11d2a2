/*
 * Holds the photo editor's shared state in one process-wide instance: contexts, sizes, edit mode,
 * makeup template, an in-memory settings map, and flags and longs stored in a private
 * SharedPreferences file. Call init first. It sets the context that every size and flag method
 * reads through ctx(), and it prepares the resource folder. Without a context, dp() returns its
 * input unchanged, flag reads give false or the supplied default, and writes are dropped. The
 * purchase state is one stored boolean that all three VIP checks read.
 */
package com.cydelor.advanceditor.editbase;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The photo editor's configuration: screen and panel sizes, the current edit mode, the flags that
 * mark features and resources as seen, and the purchase state the subscribe screen records.
 */
public class AppConfig {
    /**
     * The preferences file that all flags and longs go to. KEY_PURCHASED is the purchase flag's
     * key in it.
     */
    private static final String PREFS = "photo_editor_config";
    private static final String KEY_PURCHASED = "key_purchased";
    private static final AppConfig INSTANCE = new AppConfig();

    /** Where downloaded stickers and resources are kept. */
    public static String storagePath;

    /**
     * When both are set, ctx() prefers appContext. init fills appContext only if nothing set it
     * earlier.
     */
    public Context appContext;
    public Context context;
    public int screenWidth;
    public int screenHeight;
    public int currentFilterIndex;
    public long floatResTime;
    public int bottomBarHeight;

    private String appId;
    private boolean copyInput;
    private Object callback;
    private int editMode;
    private final Map<String, Object> settings = new HashMap<>();
    private String makeupTemplatePath;

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    public static String getFragmentTag() {
        return "photo_editor_fragment";
    }

    /** Points storagePath at the app's resource folder, creating it if needed. */
    public static void ensureStoragePath() {
        // Does nothing once storagePath is set or while no context is known.
        Context ctx = INSTANCE.ctx();
        if (storagePath == null && ctx != null) {
            // getExternalFilesDir returns null when shared storage is unavailable, so the internal
            // files folder is the fallback.
            File dir = ctx.getExternalFilesDir("resource");
            if (dir == null) {
                dir = new File(ctx.getFilesDir(), "resource");
            }
            dir.mkdirs();
            storagePath = dir.getAbsolutePath();
        }
    }

    public void init(Context context) {
        // Keeping the application context rather than the caller's keeps this singleton from
        // holding an Activity.
        this.context = context.getApplicationContext();
        if (appContext == null) {
            appContext = this.context;
        }
        // Fixed at init from the density known then: 48dp at density 3.0 is 144 px.
        bottomBarHeight = dp(48);
        ensureStoragePath();
    }

    private Context ctx() {
        return appContext != null ? appContext : context;
    }

    private SharedPreferences prefs() {
        Context ctx = ctx();
        return ctx == null ? null : ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Multiplies by the display density and truncates: 48dp at density 2.625 gives 126.0, so 126
     * px. With no context the dp value comes back as if the density were 1.
     */
    private int dp(int value) {
        Context ctx = ctx();
        if (ctx == null) {
            return value;
        }
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                ctx.getResources().getDisplayMetrics());
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public void setCopyInput(boolean copyInput) {
        this.copyInput = copyInput;
    }

    public boolean isCopyInput() {
        return copyInput;
    }

    public void setCallback(Object callback) {
        this.callback = callback;
    }

    public Object getCallback() {
        return callback;
    }

    public void setEditMode(int editMode) {
        this.editMode = editMode;
    }

    public int getEditMode() {
        return editMode;
    }

    /** The makeup template the makeup editor applied last. */
    public void setMakeupTemplatePath(String path) {
        makeupTemplatePath = path;
    }

    public String getMakeupTemplatePath() {
        return makeupTemplatePath;
    }

    /**
     * Merges into the in-memory map, so later keys overwrite earlier ones. A null map is ignored,
     * and nothing is persisted.
     */
    public void applySettings(Map<String, ?> values) {
        if (values != null) {
            settings.putAll(values);
        }
    }

    public Object getSetting(String key) {
        return settings.get(key);
    }

    // ---- sizes (px) ----

    public int getScreenHeight() {
        return screenHeight;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    /**
     * Recomputed on each call. getBottomHeight and getBottomMargin return this same 140dp value.
     */
    public int getBottomPanelHeight() {
        return dp(140);
    }

    public int getBottomHeight() {
        return getBottomPanelHeight();
    }

    public int getBottomMargin() {
        return getBottomPanelHeight();
    }

    public int getButtonBarHeight() {
        return dp(48);
    }

    public int getBarHeight() {
        return getButtonBarHeight();
    }

    /**
     * Uses the platform's status_bar_height dimension when the system exposes one, otherwise 24dp.
     */
    public int getStatusBarHeight() {
        Context ctx = ctx();
        if (ctx != null) {
            int id = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (id > 0) {
                return ctx.getResources().getDimensionPixelSize(id);
            }
        }
        return dp(24);
    }

    // ---- stored flags ----

    public boolean getBoolean(String key) {
        SharedPreferences p = prefs();
        // A missing key and a missing context both read as false.
        return p != null && p.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences p = prefs();
        if (p != null) {
            // apply() writes to disk in the background, but later reads in this process see the
            // new value at once.
            p.edit().putBoolean(key, value).apply();
        }
    }

    public long getLong(String key, long defValue) {
        SharedPreferences p = prefs();
        return p == null ? defValue : p.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        SharedPreferences p = prefs();
        if (p != null) {
            p.edit().putLong(key, value).apply();
        }
    }

    public boolean isFlagSet(String key) {
        return getBoolean(key);
    }

    public boolean isFeatureEnabled(String key) {
        return getBoolean(key);
    }

    /** True the first time it is asked for the key, false from then on. */
    public boolean isFirstTime(String key) {
        // Stores the key on the first call, so a second call with the same key returns false. The
        // key shares its namespace with getBoolean and putBoolean.
        boolean first = !getBoolean(key);
        if (first) {
            putBoolean(key, true);
        }
        return first;
    }

    public boolean isNewResource(String key) {
        // A resource counts as new until the key new_resource_<key> is stored true.
        return !getBoolean("new_resource_" + key);
    }

    /** An effect shows its "new" dot until it has been clicked once. */
    public boolean isNew(int effect) {
        // Effect 5 reads effect_clicked_5, which markClicked(5) sets.
        return !getBoolean("effect_clicked_" + effect);
    }

    public void markClicked(int effect) {
        putBoolean("effect_clicked_" + effect, true);
    }

    public boolean shouldShowTip(String key) {
        // markEditUsed stores tip_shown_edit_beautys, after which shouldShowTip("edit_beautys")
        // returns false.
        return !getBoolean("tip_shown_" + key);
    }

    public void markEditUsed() {
        putBoolean("tip_shown_edit_beautys", true);
    }

    // ---- purchase ----

    /** Recorded by the subscribe screen once a purchase is granted. */
    public void setPurchased(boolean purchased) {
        // Persisted, so it outlives a restart. Passing false clears it.
        putBoolean(KEY_PURCHASED, purchased);
    }

    public boolean isVip() {
        return getBoolean(KEY_PURCHASED);
    }

    public boolean isSubscribed() {
        return isVip();
    }

    public boolean isVipUser() {
        return isVip();
    }
}
