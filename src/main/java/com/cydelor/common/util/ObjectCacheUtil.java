package com.cydelor.common.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** Keeps serializable objects in the cache folder under a key. */
public class ObjectCacheUtil {
    private static File fileOf(Context context, String key) {
        File dir = new File(context.getCacheDir(), "objects");
        dir.mkdirs();
        return new File(dir, key);
    }

    public static void putObject(Context context, String key, Serializable value) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(fileOf(context, key)))) {
            out.writeObject(value);
        } catch (Exception ignored) {
        }
    }

    /** The cached object, or null when there is none or it is of another type. */
    public static <T> T getObject(Context context, String key, Class<T> type) {
        File file = fileOf(context, key);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            Object value = in.readObject();
            return type.isInstance(value) ? type.cast(value) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
