package com.cydelor.advanceditor.editbase.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.cydelor.advanceditor.editbase.EditHistory;
import com.cydelor.advanceditor.editbase.EditorHost;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The engine behind one editor view: it holds the view's working picture over the session
 * picture, draws it fitted into the display, and hands the result back to the session.
 */
public class EditEngine {

    /** The saved result of an edit. */
    public static class Result {
        private final String path;

        public Result(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }

    /** Parameters of the current edit. */
    public class Param {
        public String frameName = "null";

        public EditHistory getHistory() {
            return host.getHistory();
        }

        public int getEditMode() {
            return mode;
        }
    }

    protected final EditorHost host;
    protected Context context;
    protected final EditorHost.Image image = new EditorHost.Image();
    private final EditorHost.Image preview = new EditorHost.Image();
    private final Param param = new Param();
    private Bitmap source;
    private boolean edited;
    private boolean originalShown;
    private int mode;
    private int width;
    private int height;
    private Matrix matrix;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public EditEngine(EditorHost host) {
        this(host != null ? host.getContext() : null, host);
    }

    public EditEngine(Context context, EditorHost host) {
        this.context = context;
        this.host = host;
        if (host != null) {
            source = host.getImage().getBitmap();
            image.setBitmap(source);
        }
    }

    public EditorHost getEditorHost() {
        return host;
    }

    public EditorHost getHost() {
        return host;
    }

    public EditorHost getSession() {
        return host;
    }

    public EditorHost getConfig() {
        return host;
    }

    public EditEngine getEditor() {
        return this;
    }

    public EditEngine getEditContext() {
        return this;
    }

    public EditEngine getEditEngine() {
        return this;
    }

    public EditHistory getHistory() {
        return host.getHistory();
    }

    public EditorHost.Image getPreview() {
        return preview;
    }

    public EditorHost.Image getPreviewCache() {
        return preview;
    }

    public Param getParam() {
        return param;
    }

    public Param getParams() {
        return param;
    }

    /** The working picture of this view. */
    public EditorHost.Image getImage() {
        if (image.getBitmap() == null && host != null) {
            image.setBitmap(host.getImage().getBitmap());
        }
        return image;
    }

    public EditorHost.Image getEditBitmap() {
        return getImage();
    }

    public EditorHost.Image getEditImage() {
        return getImage();
    }

    public EditorHost.Image getCurrentImage() {
        return getImage();
    }

    /** The picture as it was when this view opened. */
    public EditorHost.Image getSource() {
        EditorHost.Image src = new EditorHost.Image();
        src.setBitmap(source != null ? source : host != null ? host.getImage().getBitmap() : null);
        return src;
    }

    public EditorHost.Image getSourceImage() {
        return getSource();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void setBitmap(Bitmap bitmap) {
        image.setBitmap(bitmap);
        edited = bitmap != null && bitmap != source;
    }

    public void setResultBitmap(Bitmap bitmap) {
        image.setBitmap(bitmap);
        edited = bitmap != null;
    }

    public void updateBitmap(Bitmap bitmap) {
        setResultBitmap(bitmap);
    }

    public void updateImage(Bitmap bitmap) {
        setResultBitmap(bitmap);
    }

    public void notifyEdited() {
        edited = true;
    }

    public void saveStep() {
        edited = true;
    }

    /** True once the working picture differs from the one the view opened with. */
    public boolean isEditing() {
        return edited;
    }

    /** Puts the working picture on the session as a new history step. */
    public void commit() {
        if (edited && host != null) {
            host.getHistory().add(image.getBitmap());
            source = image.getBitmap();
            edited = false;
        }
    }

    /**
     * Writes the working picture to the cache and returns where it is; null until the engine has a
     * picture (a view built on a loaded picture sets itself up on it, else in onPostSetup).
     */
    public Result getResult() {
        Bitmap bitmap = image.getBitmap();
        if (bitmap == null || context == null) {
            return null;
        }
        File file = new File(context.getCacheDir(), "edit_result_" + System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            return null;
        }
        return new Result(file.getAbsolutePath());
    }

    public void reset() {
        image.setBitmap(source);
        edited = false;
    }

    public void destroy() {
    }

    public void setOriginalShown(boolean shown) {
        originalShown = shown;
    }

    public void setShowOriginal(boolean shown) {
        originalShown = shown;
    }

    public boolean isOriginalShown() {
        return originalShown;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void applyMatrix(Matrix matrix) {
        this.matrix = matrix;
    }

    /** Draws the working picture, or the source while the original is shown, fitted centred. */
    public void draw(Canvas canvas) {
        Bitmap bitmap = originalShown ? getSource().getBitmap() : getImage().getBitmap();
        if (bitmap == null || bitmap.isRecycled() || width <= 0 || height <= 0) {
            return;
        }
        canvas.drawBitmap(bitmap, getDisplayMatrix(bitmap), paint);
    }

    /** Where a picture is shown on the display: fitted centred, then moved by the display's matrix. */
    protected Matrix getDisplayMatrix(Bitmap bitmap) {
        Matrix fit = new Matrix();
        fit.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
        if (matrix != null) {
            fit.postConcat(matrix);
        }
        return fit;
    }

    public EditEngine getEngine() {
        return this;
    }

    /** The session's stored picture. */
    public ImageStore getImageStore() {
        return new ImageStore();
    }

    /** Reads the session picture; a picture stored here becomes a new history step of the session. */
    public class ImageStore {
        public Bitmap getBitmap(boolean original) {
            return original ? host.getHistory().getOriginal() : host.getImage().getBitmap();
        }

        public void setBitmap(Bitmap bitmap) {
            host.getHistory().add(bitmap);
        }
    }
}
