package com.cydelor.advanceditor.editbase;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The steps of an editing session. The original picture is kept apart; every applied edit adds a
 * step, and undo/redo move the current step between them.
 */
public class EditHistory {
    private Bitmap original;
    private final List<Bitmap> steps = new ArrayList<>();
    /** Index of the current step; -1 is the original. */
    private int current = -1;
    private boolean changed;
    /** The session picture, kept on the current step. */
    private final EditorHost.Image target;

    public EditHistory() {
        this(null);
    }

    public EditHistory(EditorHost.Image target) {
        this.target = target;
    }

    private Bitmap follow(Bitmap bitmap) {
        if (target != null && bitmap != null) {
            target.setBitmap(bitmap);
        }
        return bitmap;
    }

    public void setOriginal(Bitmap bitmap) {
        original = bitmap;
    }

    public Bitmap getOriginal() {
        return original;
    }

    /** Adds the picture saved at the path as a new step. */
    public void add(String path) {
        if (path != null) {
            add(EditorHost.decodeFile(path, new BitmapFactory.Options()));
        }
    }

    /** Adds a step, dropping any steps that were undone. */
    public void add(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        while (steps.size() > current + 1) {
            steps.remove(steps.size() - 1);
        }
        steps.add(bitmap);
        current = steps.size() - 1;
        changed = true;
        follow(bitmap);
    }

    public void push(Bitmap bitmap) {
        add(bitmap);
    }

    public int size() {
        return steps.size();
    }

    public int getCurrentStep() {
        return current;
    }

    public boolean canUndo() {
        return current >= 0;
    }

    public boolean canRedo() {
        return current < steps.size() - 1;
    }

    /** Steps back and returns the picture now current. */
    public Bitmap undo() {
        if (!canUndo()) {
            return null;
        }
        current--;
        changed = true;
        return follow(getCurrent());
    }

    public Bitmap redo() {
        if (!canRedo()) {
            return null;
        }
        current++;
        changed = true;
        return follow(getCurrent());
    }

    public Bitmap getCurrent() {
        return current >= 0 ? steps.get(current) : original;
    }

    /** The original while the compare button is held, else the current step. */
    public Bitmap getDisplayBitmap(boolean showOriginal) {
        return showOriginal ? original : getCurrent();
    }

    public boolean isChanged() {
        return changed;
    }

    public void clearChanged() {
        changed = false;
    }

    public void clear() {
        steps.clear();
        current = -1;
    }
}
