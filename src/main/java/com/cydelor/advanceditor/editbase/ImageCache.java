package com.cydelor.advanceditor.editbase;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/** Results kept per level in a folder: level N is "<name>_N.png". */
public class ImageCache {
    private final File dir;
    private final String name;

    public ImageCache(String directory, String name) {
        this.dir = new File(directory);
        this.name = new File(name).getName();
    }

    public void prepare() {
        dir.mkdirs();
    }

    public File fileOf(int level) {
        return new File(dir, name + "_" + level + ".png");
    }

    /** The cached result of the level, or null. */
    public Bitmap getBitmap(int level) {
        File file = fileOf(level);
        if (!file.exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        return EditorHost.decodeFile(file.getAbsolutePath(), options);
    }
}
