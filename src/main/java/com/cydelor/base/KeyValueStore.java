package com.cydelor.base;

import android.content.Context;

import com.cydelor.storagesdk.SharedStorage;
import com.cydelor.storagesdk.StorageFactory;

import java.util.UUID;

/**
 * The app's own settings of the current screens (user id, watermark, rating, small values the
 * screens save), kept in the storage SDK's "key_value_store".
 */
public class KeyValueStore {
    public static final KeyValueStore instance = new KeyValueStore();

    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_WATERMARK_ENABLED = "watermark_enabled";
    private static final String KEY_WATERMARK_REMOVED = "watermark_removed";

    private KeyValueStore() {
    }

    public static KeyValueStore getInstance() {
        return instance;
    }

    private static SharedStorage storage() {
        return StorageFactory.getNamedStorage("key_value_store");
    }

    /** The install's user id: made once, then kept. */
    public synchronized String getUserId() {
        SharedStorage s = storage();
        String id = s.getString(KEY_USER_ID, "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString().replace("-", "");
            s.putString(KEY_USER_ID, id);
        }
        return id;
    }

    public String getCurrentUserId() {
        return getUserId();
    }

    /** The channel the app was installed from, as stored; "" when unknown. */
    public String getChannelId() {
        return storage().getString("channel_id", "");
    }

    public void save(Context context, String key, String value) {
        storage().putString(key, value == null ? "" : value);
    }

    public String load(Context context, String key, String defValue) {
        return storage().getString(key, defValue);
    }

    public void putInt(Context context, String key, int value) {
        storage().putInt(key, value);
    }

    public int getInt(Context context, String key, int defValue) {
        return storage().getInt(key, defValue);
    }

    /** Whether exports carry the watermark; on until the user turns it off. */
    public boolean isWatermarkEnabled(Context context) {
        return storage().getBoolean(KEY_WATERMARK_ENABLED, true);
    }

    public void setWatermarkEnabled(Context context, boolean enabled) {
        storage().putBoolean(KEY_WATERMARK_ENABLED, enabled);
    }

    /** Whether the user bought the removal of the watermark. */
    public boolean isWatermarkRemoved(Context context) {
        return storage().getBoolean(KEY_WATERMARK_REMOVED, false);
    }

    public void setRemoveWatermark(Context context, boolean removed) {
        storage().putBoolean(KEY_WATERMARK_REMOVED, removed);
    }

    public void saveWatermarkRemoved(Context context, boolean removed) {
        setRemoveWatermark(context, removed);
    }

    public void setWatermarkPurchased(Context context, boolean purchased) {
        setRemoveWatermark(context, purchased);
    }

    /** An export gets the watermark while it is on and was not bought away. */
    public boolean needWatermark(Context context) {
        return isWatermarkEnabled(context) && !isWatermarkRemoved(context);
    }

    /** HD export comes with the bought removal of the watermark. */
    public boolean isHdExportEnabled(Context context) {
        return isWatermarkRemoved(context);
    }

    /** True once the user was asked to rate the app and should not be asked again. */
    public boolean shouldSkipRating(Context context) {
        return storage().getBoolean("skip_rating", false);
    }

    public boolean isVipBannerShown(Context context) {
        return storage().getBoolean("vip_banner_shown", false);
    }

    public void setVipBannerShown(Context context, boolean shown) {
        storage().putBoolean("vip_banner_shown", shown);
    }

    /** How the last language change ended (1 or 2, as the setting screen reports it). */
    public static void setLanguageChangeResult(int result) {
        storage().putInt("language_change_result", result);
    }

    /** Whether a language change waits for the app to restart. */
    public static void setLanguagePending(boolean pending) {
        storage().putBoolean("language_pending", pending);
    }
}
