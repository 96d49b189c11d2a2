/*
 * Keeps a list of placed stamp bitmaps, each with a rectangle in photo pixel coordinates. It draws
 * them over the photo through the display matrix and bakes them into a copy of the photo for the
 * result. add places each new stamp centred, a third of the photo's width wide, and selects it;
 * onTouch maps finger points back into photo space to pick and drag stamps. getResult renders and
 * then clears the stamps and the selection, so a second call returns null until new stamps are
 * added. The selection frame shows only while controls are visible, and stamps are neither drawn
 * nor touchable while the original is shown.
 */
package com.cydelor.advanceditor.photoedit.stamp.editor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.cydelor.advanceditor.editbase.EditorHost;
import com.cydelor.advanceditor.photoedit.EditEngine;
import com.cydelor.advanceditor.photoedit.edit.stamp.StampController;
import com.cydelor.advanceditor.photoedit.stamp.model.StampResource;

import java.util.ArrayList;
import java.util.List;

/**
 * Places stamps over the photo. Each new stamp goes to the middle, a third of the photo's width
 * wide, slightly offset from the one before; the last one added is selected. A finger's drag on a
 * stamp selects it and moves it. The result is the photo with the stamps drawn in.
 */
public class StampEditor extends EditEngine implements View.OnTouchListener {
    /** At most this many stamps on one photo. */
    static final int MAX_STAMPS = 20;

    /** The session facts the stamp panel reads and records. */
    public class EditData {
        public String stickerName;
        private final List<String> stampRecord = new ArrayList<>();

        public Activity getActivity() {
            // Null when the editor has no host.
            return host != null ? host.getActivity() : null;
        }

        public List<String> getStampRecord() {
            return stampRecord;
        }
    }

    /** A summary of the placed stamps. */
    public class EditInfo {
        public String getDescription() {
            // Counts the stamps placed right now; after getResult it reads "stamps:0".
            return "stamps:" + items.size();
        }
    }

    private static class Item {
        final Bitmap bitmap;
        /**
         * Null for stamps added through addStamp; indexOf matches it by identity.
         */
        final StampResource resource;
        /**
         * In photo pixels, not view pixels. draw maps it through the display matrix, and onTouch
         * offsets it in place.
         */
        final RectF rect;

        Item(Bitmap bitmap, StampResource resource, RectF rect) {
            this.bitmap = bitmap;
            this.resource = resource;
            this.rect = rect;
        }
    }

    private final List<Item> items = new ArrayList<>();
    private final EditData editData = new EditData();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private StampController.StampOperationListener listener;
    private boolean controlsVisible = true;
    private boolean showOriginal;
    /**
     * Index into items, or -1 for none. It stays in range because items only grow until getResult
     * clears both the list and the index.
     */
    private int selected = -1;
    /**
     * The previous touch point in photo coordinates, so each MOVE offsets by the step since the
     * last event.
     */
    private final float[] lastTouch = new float[2];

    public StampEditor(Context context, EditorHost host) {
        super(context, host);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(3);
    }

    public void setStampOperationListener(StampController.StampOperationListener listener) {
        this.listener = listener;
    }

    public EditData getEditData() {
        return editData;
    }

    public EditInfo getEditInfo() {
        return new EditInfo();
    }

    /** The photo's size, which stamps are made for. */
    public Point getPreviewSize() {
        Bitmap photo = getImage().getBitmap();
        // Zero size when no photo is loaded.
        return photo == null ? new Point(0, 0) : new Point(photo.getWidth(), photo.getHeight());
    }

    public boolean addStamp(Bitmap shape) {
        return add(shape, null);
    }

    public boolean addTimeStamp(StampResource resource) {
        return add(resource.getBitmap(), resource);
    }

    private boolean add(Bitmap shape, StampResource resource) {
        Bitmap photo = getImage().getBitmap();
        // A missing shape, a missing photo or a full editor at MAX_STAMPS adds nothing and returns
        // false.
        if (shape == null || photo == null || items.size() >= MAX_STAMPS) {
            return false;
        }
        float w = photo.getWidth() / 3f;
        float h = w * shape.getHeight() / shape.getWidth();
        // For a 1200x900 photo, w is 400 and the offset cycles 0, 40, 80, 120, 160 px, then back
        // to 0 for the sixth stamp. A 200x100 shape gets h 200 and is placed at left 400 + offset,
        // top 350 + offset.
        float offset = (items.size() % 5) * w / 10;
        float left = (photo.getWidth() - w) / 2 + offset;
        float top = (photo.getHeight() - h) / 2 + offset;
        items.add(new Item(shape, resource, new RectF(left, top, left + w, top + h)));
        selected = items.size() - 1;
        return true;
    }

    public int indexOf(StampResource resource) {
        for (int i = 0; i < items.size(); i++) {
            // Identity comparison, not equals, so it finds only the exact resource object passed
            // to addTimeStamp.
            if (items.get(i).resource == resource) {
                return i;
            }
        }
        return -1;
    }

    public int getStampCount() {
        return items.size();
    }

    public void setControlsVisible(boolean visible) {
        controlsVisible = visible;
    }

    public boolean hasSelection() {
        return selected >= 0;
    }

    public void clearSelection() {
        selected = -1;
    }

    public void showOriginal(boolean original) {
        showOriginal = original;
        // Kept here so draw and onTouch skip the stamps, and also passed on to the base engine.
        setShowOriginal(original);
    }

    @Override
    public boolean isEditing() {
        // Any placed stamp counts as an edit in progress.
        return !items.isEmpty();
    }

    /** The photo with the stamps drawn in. */
    public Bitmap render() {
        Bitmap photo = getImage().getBitmap();
        if (photo == null) {
            return null;
        }
        // Drawing on a mutable ARGB_8888 copy leaves the source photo untouched. A null source
        // rect draws the whole stamp scaled into its rect.
        Bitmap out = photo.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(out);
        for (Item item : items) {
            canvas.drawBitmap(item.bitmap, null, item.rect, paint);
        }
        return out;
    }

    @Override
    public Result getResult() {
        if (items.isEmpty()) {
            return null;
        }
        // Rendering must come before the clear, which drops every stamp and the selection.
        setResultBitmap(render());
        items.clear();
        selected = -1;
        return super.getResult();
    }

    /** Puts the result on the session as a new step. */
    public void saveResult(Result result) {
        if (result != null && host != null) {
            // Only the result's path is recorded; a null result or a missing host records nothing.
            host.getHistory().add(result.getPath());
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Bitmap photo = getImage().getBitmap();
        // Stamps are skipped while the original is shown, when there is no photo, or before the
        // canvas has a width.
        if (showOriginal || photo == null || canvas.getWidth() <= 0) {
            return;
        }
        // Maps photo pixels to view pixels; onTouch inverts the same matrix to map touches back.
        Matrix fit = getDisplayMatrix(photo);
        for (int i = 0; i < items.size(); i++) {
            RectF shown = new RectF();
            fit.mapRect(shown, items.get(i).rect);
            canvas.drawBitmap(items.get(i).bitmap, null, shown, paint);
            if (controlsVisible && i == selected) {
                canvas.drawRect(shown, framePaint);
            }
        }
    }

    /** A finger down on a stamp (the top one there) selects it; its moves move it over the photo. */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        Bitmap photo = getImage().getBitmap();
        Matrix toPhoto = new Matrix();
        // If the display matrix can't be inverted, touches are ignored and returned as not
        // consumed.
        if (showOriginal || photo == null || !getDisplayMatrix(photo).invert(toPhoto)) {
            return false;
        }
        float[] point = {event.getX(), event.getY()};
        toPhoto.mapPoints(point);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            selected = -1;
            // Scans from last to first so the stamp drawn on top wins where stamps overlap, and
            // stops at the first hit. A DOWN on an empty area leaves nothing selected.
            for (int i = items.size() - 1; i >= 0 && selected < 0; i--) {
                if (items.get(i).rect.contains(point[0], point[1])) {
                    selected = i;
                }
            }
            if (selected >= 0 && listener != null) {
                listener.onStampTouched(selected);
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && selected >= 0) {
            // Moves the stamp by the step since the last event, in photo pixels; nothing keeps it
            // inside the photo.
            items.get(selected).rect.offset(point[0] - lastTouch[0], point[1] - lastTouch[1]);
        }
        // Updated on every action, so the next MOVE measures from this point.
        lastTouch[0] = point[0];
        lastTouch[1] = point[1];
        view.invalidate();
        return true;
    }
}
