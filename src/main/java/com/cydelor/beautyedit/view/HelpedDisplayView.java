/*
 * Draws an animated help overlay on top of the face-point display while help is shown.
 * setAnimating starts a background thread that decodes the frame bitmaps when it first runs,
 * advances mFrameIndex every 200 ms and posts invalidates. onDraw, on the UI thread, paints the
 * current frame at a fixed offset. Hiding help, a face check that finds no face, or a touch that
 * leaves the magnifier showing stops the animation; stopping interrupts the thread and waits for
 * it to exit.
 */
package com.cydelor.beautyedit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.cydelor.common.utils.DensityUtil;
import com.cydelor.advanceditor.editbase.util.ThreadUtil;
import com.cydelor.beautyedit.R;
import com.cydelor.beautyedit.ui.FacePointDisplayView;

public class HelpedDisplayView extends FacePointDisplayView implements Runnable {

    /**
     * Offsets start in dp (70 and 10) and are converted to pixels once per process by the first
     * view constructed; sInitOffset keeps later instances from converting the already converted
     * values a second time.
     */
    private static int sOffsetY = 70;
    private static int sOffsetX = 10;
    private static boolean sInitOffset = true;

    private static final int[] HELP_FRAME_IDS = {
        R.drawable.adedit_face_point_help01,
        R.drawable.adedit_face_point_help02,
        R.drawable.adedit_face_point_help03,
        R.drawable.adedit_face_point_help04,
        R.drawable.adedit_face_point_help05,
        R.drawable.adedit_face_point_help06
    };
    private static final int[] EMPTY_FRMAE_IDS = new int[0];

    private int mFrameIndex = 0;
    private Thread mAnimThread = null;
    private boolean mAnimating = false;
    /**
     * Written by the animation thread and read in onDraw on the UI thread, hence volatile; it
     * stays null until the first loop iteration.
     */
    private volatile Bitmap[] mHelpFrames = null;

    public HelpedDisplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (sInitOffset) {
            sOffsetY = DensityUtil.dpToPx(context, sOffsetY);
            sOffsetX = DensityUtil.dpToPx(context, sOffsetX);
            sInitOffset = false;
        }
    }

    private void loadHelpFrames() {
        // All six help frames are used only when both touch and help are enabled; otherwise the
        // set is empty and nothing is drawn.
        int[] mFrameIds = (mTouchEnabled && mHelpEnabled) ? HELP_FRAME_IDS : EMPTY_FRMAE_IDS;

        // Decoded once and cached, so the touch and help flags only matter on the first load.
        if (mHelpFrames == null) {
            Bitmap[] frames = new Bitmap[mFrameIds.length];
            for (int i = 0; i < mFrameIds.length; i++) {
                frames[i] = BitmapFactory.decodeResource(getResources(), mFrameIds[i]);
            }
            mHelpFrames = frames;
        }
    }

    @Override
    public void setHelpVisible(boolean visible) {
        super.setHelpVisible(visible);
        setAnimating(visible);
    }

    /**
     * Calls that repeat the current state are ignored, so at most one animation thread runs at a
     * time.
     */
    public void setAnimating(boolean animating) {
        if (mAnimating == animating) {
            return;
        }

        mAnimating = animating;
        if (animating) {
            mFrameIndex = 0;
            mAnimThread = new Thread(this);
            mAnimThread.start();
        } else if (mAnimThread != null) {
            mAnimThread.interrupt();
            ThreadUtil.join(mAnimThread);
            mAnimThread = null;
        }
    }

    @Override
    public boolean hasFaceDetected() {
        boolean hasFaceDetected = super.hasFaceDetected();
        if (!hasFaceDetected) {
            setHelpVisible(false);
        }
        return hasFaceDetected;
    }

    @Override
    protected boolean handleTouch(MotionEvent event) {
        boolean handled = super.handleTouch(event);
        if (mMagnifierView != null && mMagnifierView.isShowing()) {
            setAnimating(false);
        }

        return handled;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Bitmap[] frames = mHelpFrames;
        if (mAnimating && frames != null && frames.length > 0) {
            canvas.drawBitmap(frames[mFrameIndex], sOffsetX, sOffsetY, null);
        }
    }

    /** Cycles through the help frames every 200 ms while animating. */
    @Override
    public void run() {
        while (mAnimating) {
            loadHelpFrames();
            postInvalidate();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // An interrupt from setAnimating(false) ends the loop here without advancing the
                // frame.
                break;
            }

            // The index wraps by the frame count: with six frames it runs 0 to 5 and back to 0, a
            // full cycle every 1.2 s.
            if (mHelpFrames.length > 0) {
                mFrameIndex = (mFrameIndex + 1) % mHelpFrames.length;
            }
        }
    }
}
