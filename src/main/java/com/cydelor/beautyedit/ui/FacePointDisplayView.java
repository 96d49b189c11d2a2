/*
 * Draws circles on the eye1, eye2 and mouth rectangles of a FaceInfo and lets a drag move one of
 * them. ACTION_DOWN picks the rectangle whose centre is nearest the touch; each move recentres
 * that same Rect object under the finger, so the FaceInfo itself changes in place. Release or
 * cancel ends the drag and hands the same FaceInfo to the change listener. Without a face
 * rectangle nothing is drawn and no touch is taken. MagnifierView only keeps a showing flag, true
 * while a point is held.
 */
package com.cydelor.beautyedit.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cydelor.beautyedit.bean.FaceInfo;

/**
 * Shows the face points (face, eyes, mouth) over the picture; when editing is on, a drag moves
 * the point nearest to the touch and the listener hears the new face.
 */
public class FacePointDisplayView extends View {
    public interface Listener {
    }

    public interface OnFacePointChangeListener {
        void onFaceInfo(FaceInfo faceInfo);
    }

    /** The loupe shown while a point is dragged. */
    public static class MagnifierView {
        /**
         * Only a flag; set while a point is held, cleared on release, cancel or reset.
         */
        private boolean showing;

        public boolean isShowing() {
            return showing;
        }

        void setShowing(boolean showing) {
            this.showing = showing;
        }
    }

    protected boolean mHelpEnabled;
    protected boolean mTouchEnabled = true;
    protected MagnifierView mMagnifierView = new MagnifierView();
    private FaceInfo faceInfo;
    private boolean pointsShown = true;
    /**
     * Gates handleTouch; enableEdit sets it together with mTouchEnabled.
     */
    private boolean editEnabled = true;
    private OnFacePointChangeListener changeListener;
    /**
     * A Rect inside faceInfo, not a copy, so moving it edits the face data directly.
     */
    private Rect dragged;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FacePointDisplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);
    }

    public void setFaceInfo(FaceInfo faceInfo) {
        this.faceInfo = faceInfo;
        invalidate();
    }

    public FaceInfo getFaceInfo() {
        return faceInfo;
    }

    public boolean hasFaceDetected() {
        return faceInfo != null && faceInfo.face != null;
    }

    public void reset() {
        // Drops a drag in progress without telling the listener.
        dragged = null;
        mMagnifierView.setShowing(false);
        invalidate();
    }

    public void showPoints(boolean show) {
        pointsShown = show;
        invalidate();
    }

    public void enableEdit(boolean enable) {
        editEnabled = enable;
        mTouchEnabled = enable;
    }

    public void setHelpVisible(boolean visible) {
        mHelpEnabled = visible;
        invalidate();
    }

    public void setOnFacePointChangeListener(OnFacePointChangeListener listener) {
        changeListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When handleTouch declines, View's own handling decides.
        return handleTouch(event) || super.onTouchEvent(event);
    }

    /** Moves the nearest point with the finger; the listener hears on release. */
    protected boolean handleTouch(MotionEvent event) {
        // No face rectangle means no drag, even if eye or mouth rectangles exist.
        if (!editEnabled || !hasFaceDetected()) {
            return false;
        }
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Null when all three rectangles are null; returning false then declines the
                // gesture, so its later events do not come here.
                dragged = nearest(x, y);
                mMagnifierView.setShowing(dragged != null);
                return dragged != null;
            case MotionEvent.ACTION_MOVE:
                if (dragged != null) {
                    // offsetTo keeps the size: a 40x20 rect with the finger at (100,80) gets left
                    // 80, top 70.
                    dragged.offsetTo(x - dragged.width() / 2, y - dragged.height() / 2);
                    invalidate();
                }
                return dragged != null;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // True whenever a point was grabbed on down, even with no move in between.
                boolean moved = dragged != null;
                dragged = null;
                mMagnifierView.setShowing(false);
                if (moved && changeListener != null) {
                    changeListener.onFaceInfo(faceInfo);
                }
                return moved;
            default:
                return false;
        }
    }

    private Rect nearest(int x, int y) {
        Rect best = null;
        // Long keeps squared distances from overflowing; the strict < below lets ties keep the
        // earlier of eye1, eye2, mouth.
        long bestDist = Long.MAX_VALUE;
        for (Rect r : new Rect[]{faceInfo.eye1, faceInfo.eye2, faceInfo.mouth}) {
            if (r == null) {
                continue;
            }
            // E.g. centre (50,50), touch (53,54): dx 3, dy 4, distance squared 25.
            long dx = r.centerX() - x;
            long dy = r.centerY() - y;
            if (dx * dx + dy * dy < bestDist) {
                bestDist = dx * dx + dy * dy;
                best = r;
            }
        }
        return best;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Both hiding the points and a missing face rectangle leave only the plain view.
        if (!pointsShown || !hasFaceDetected()) {
            return;
        }
        for (Rect r : new Rect[]{faceInfo.eye1, faceInfo.eye2, faceInfo.mouth}) {
            if (r != null) {
                // Radius is a quarter of the width, at least 6 px: width 40 gives 10, width 16
                // gives 6.
                canvas.drawCircle(r.centerX(), r.centerY(), Math.max(6, r.width() / 4f), paint);
            }
        }
    }
}
