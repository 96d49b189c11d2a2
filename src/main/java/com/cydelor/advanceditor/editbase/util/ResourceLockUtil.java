package com.cydelor.advanceditor.editbase.util;

import android.content.Context;

import com.cydelor.advanceditor.editbase.AppConfig;

import java.util.Locale;
import java.util.Map;

/**
 * Whether a paid resource may be used: always for VIP users, otherwise once it has been unlocked
 * (the store records "sp_key_shopres_isfree_<id>_<name>").
 */
public class ResourceLockUtil {
    public static boolean isUnlocked(Context context, String name) {
        if (AppConfig.getInstance().isVip()) {
            return true;
        }
        if (name == null) {
            return false;
        }
        String suffix = "_" + name.toLowerCase(Locale.ROOT);
        Map<String, ?> all = context.getSharedPreferences("photo_editor_config", Context.MODE_PRIVATE).getAll();
        for (Map.Entry<String, ?> e : all.entrySet()) {
            if (e.getKey().startsWith("sp_key_shopres_isfree_") && e.getKey().endsWith(suffix)
                    && Boolean.TRUE.equals(e.getValue())) {
                return true;
            }
        }
        return false;
    }
}
