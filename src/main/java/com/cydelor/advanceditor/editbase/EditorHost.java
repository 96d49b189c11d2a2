package com.cydelor.advanceditor.editbase;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.cydelor.advanceditor.editbase.engine.EditEngine;
import com.cydelor.advanceditor.editbase.face.FaceModel;
import com.cydelor.fxeditor.view.EditorViewMain;

import java.io.InputStream;

/**
 * One editing session of the photo editor: the picture being edited, its history, the face model
 * and the current mode. The editor views and their engines share it.
 */
public class EditorHost {

    /** Holds one bitmap of the session (the picture, the source or a preview). */
    public static class Image {
        private Bitmap bitmap;

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public void put(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public void update(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public void setImage(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }

    /** The filter chain applied over a base bitmap. */
    public static class FilterStack {
        private Bitmap baseBitmap;

        public void setBaseBitmap(Bitmap bitmap) {
            baseBitmap = bitmap;
        }

        public Bitmap getBaseBitmap() {
            return baseBitmap;
        }
    }

    private final Context context;
    private Activity activity;
    /** Hears when a view puts a new picture on the session. */
    public interface EditListener {
        void onBitmapUpdated(Bitmap bitmap);
    }

    private final Image image = new Image();
    private EditListener editListener;
    private final Image sourceImage = new Image();
    private final Image imageCache = new Image();
    private final EditHistory history = new EditHistory(image);
    private final FilterStack filterStack = new FilterStack();
    private FaceModel faceModel;
    private int mode;
    private boolean imageLoaded;
    public String filterName;

    public EditorHost(Context context) {
        this.context = context;
    }

    public void bind(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return context;
    }

    public Image getImage() {
        return image;
    }

    public Image getSourceImage() {
        return sourceImage;
    }

    public EditListener getEditListener() {
        return editListener;
    }

    public Image getImageCache() {
        return imageCache;
    }

    public EditHistory getHistory() {
        return history;
    }

    public FilterStack getFilterStack() {
        return filterStack;
    }

    public boolean isImageLoaded() {
        return imageLoaded && image.getBitmap() != null;
    }

    public boolean isThirdParty() {
        return activity instanceof EditorViewMain.ThirdPartyHost
                && ((EditorViewMain.ThirdPartyHost) activity).isThirdParty();
    }

    /** Decodes the picture at the path, scaled down to the editor's size limit. */
    public boolean loadFromPath(String path) {
        if (path == null) {
            return false;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decodeFile(path, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight);
        options.inMutable = true;
        return setLoaded(decodeFile(path, options));
    }

    /** Decodes a file through a stream that is closed here (not through the platform's file decoder). */
    public static Bitmap decodeFile(String path, BitmapFactory.Options options) {
        try (InputStream in = new java.io.FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /** Decodes the picture behind a content or file URI. */
    public boolean loadFromUri(Uri uri) {
        if (uri == null) {
            return false;
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            if (bitmap != null) {
                int sample = sampleSize(bitmap.getWidth(), bitmap.getHeight());
                if (sample > 1) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / sample,
                            bitmap.getHeight() / sample, true);
                }
            }
            return setLoaded(bitmap);
        } catch (Exception e) {
            return false;
        }
    }

    private int sampleSize(int width, int height) {
        int max = EditorConfig.getInstance().getMaxImageSize();
        int sample = 1;
        while (width / sample > max || height / sample > max) {
            sample *= 2;
        }
        return sample;
    }

    private boolean setLoaded(Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }
        setBitmap(bitmap);
        return true;
    }

    public void setBitmap(Bitmap bitmap) {
        image.setBitmap(bitmap);
        sourceImage.setBitmap(bitmap);
        imageLoaded = bitmap != null;
    }

    public void setFaceModel(FaceModel faceModel) {
        this.faceModel = faceModel;
    }

    public FaceModel getFaceModel() {
        return faceModel;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    /** The picture to save: the engine's current bitmap, or the session picture without one. */
    public Bitmap renderBitmap(EditEngine engine) {
        Bitmap bitmap = engine != null ? engine.getImage().getBitmap() : null;
        return bitmap != null ? bitmap : image.getBitmap();
    }

    /** Drops what the views staged over the session picture. */
    public void reset() {
        filterStack.setBaseBitmap(null);
        filterName = null;
    }

    public void release() {
        history.clear();
        if (faceModel != null) {
            faceModel.release();
        }
        activity = null;
    }
}
