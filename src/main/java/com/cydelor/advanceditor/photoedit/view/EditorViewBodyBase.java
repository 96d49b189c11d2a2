/*
 * An abstract base for body-edit panels built around one render effect. Construction creates an
 * EditRenderView and registers the subclass's effect id. It reads the touch and zoom flags, runs
 * onInitAfterLayout, then adds the render view at index 0 and the subclass overlay at index 1
 * above the bottom panel. Because this happens inside the superclass constructor, the subclass
 * hooks run before the subclass's own field initializers. On confirm, pending parameter changes
 * are handed to the subclass's applyEffect; otherwise confirm happens directly. Shared helpers
 * cover an action counter for readiness checks, a throttled limit toast, parameter push and render
 * requests, and reading the render view's touch matrix.
 */
package com.cydelor.advanceditor.photoedit.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cydelor.advanceditor.editbase.EditorHost;
import com.cydelor.advanceditor.photoedit.R;
import com.cydelor.render.constant.ScaleType;
import com.cydelor.render.param.ParamBase;
import com.cydelor.render.view.EditRenderView;
import com.cydelor.render.view.RenderViewBase;

public abstract class EditorViewBodyBase extends PhotoEditorViewBase {

    /**
     * Created once during construction; onShow destroys its renderer but keeps this reference.
     */
    protected EditRenderView renderView = null;
    /**
     * Handle from addEffect used by getParams, applyEffectParam and isEngineActive.
     */
    protected int effectParamId = 0;
    /**
     * Read from hasTouchRegion and hasZoomRegion during construction, then passed to
     * setGestureEnabled in initRenderView.
     */
    protected boolean touchEnabled = false;
    protected boolean zoomEnabled = false;
    protected View overlayView;

    private Toast toast;
    /**
     * Time of the last showLimitToast call, whether or not the toast was shown; it starts at 0 so
     * the first call always shows.
     */
    private long lastToastTime = 0;

    /**
     * Counted by subclasses through incrementActionCount and compared against per-mode thresholds
     * in isEditReady.
     */
    private int actionCount = 0;

    public EditorViewBodyBase(Context context, EditorHost host, int editMode) {
        super(context, host, editMode);
        this.setupEditor(context);
    }

    public EditorViewBodyBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setupEditor(context);
    }

    @SuppressLint("ShowToast")
    private void setupEditor(Context context) {
        // The steps below run in a fixed order: the effect must be registered before the subclass
        // hooks and initRenderView use renderView. When onInitAfterLayout runs, renderView is not
        // yet in the layout and overlayView is still null.
        resetActionCount();
        displayView.setEnableScaled(false);

        renderView = new EditRenderView(context);
        effectParamId = renderView.addEffect(this.getEffectId(), 0);
        touchEnabled = this.hasTouchRegion();
        zoomEnabled = this.hasZoomRegion();

        toast = Toast.makeText(context, getResources().getString(R.string.adedit_effect_limit_toast), Toast.LENGTH_SHORT);

        this.onInitAfterLayout();

        // the init renderView.
        this.initRenderView();

        // the init overlay view.
        this.initOverlay();
    }

    protected abstract void onRenderPrepared();

    protected abstract void applyEffect();

    protected abstract int getEffectId();

    protected abstract void onInitAfterLayout();

    protected abstract View createOverlayView();

    protected abstract boolean hasTouchRegion();

    protected abstract boolean hasZoomRegion();

    @Override
    public void onShow() {
        super.onShow();

        if (renderView != null) {
            renderView.destroyRender();
        }
    }

    @Override
    public void pauseDisplay() {
        super.pauseDisplay();

        if (renderView != null) {
            renderView.pauseRender();
        }

        // Only a toast whose view exists and is currently shown is cancelled when display pauses.
        if (toast != null && toast.getView() != null && toast.getView().isShown()) {
            toast.cancel();
        }
    }

    @Override
    public void resumeDisplay() {
        super.resumeDisplay();

        if (renderView != null) {
            renderView.resumeRender();
        }
    }

    /**
     * When parameters changed, the subclass's applyEffect is responsible for eventually
     * confirming; the base confirms directly only when nothing is pending.
     */
    @Override
    public void prepareEdit() {
        if (this.isEngineActive()) {
            this.applyEffect();
        } else {
            handleConfirm(0);
        }
    }

    /**
     * Unlike hidePanels, this leaves the render and overlay view visibility alone; when the 300 ms
     * overlay fade ends, it marks the top and bottom panels VISIBLE.
     */
    @Override
    public void showPanels() {
        this.post(new Runnable() {

            @Override
            public void run() {
                // Sliding animation for Top bar.
                Animation topAnimation = new TranslateAnimation(0, 0, -topPanel.getHeight(), 0);
                topAnimation.setDuration(300L);
                topPanel.startAnimation(topAnimation);

                // Sliding animation for Bottom bar.
                Animation bottomAnimation = new TranslateAnimation(0, 0, bottomPanel.getHeight(), 0);
                bottomAnimation.setDuration(300L);
                bottomPanel.startAnimation(bottomAnimation);

                // Fade-in animation for Overlay.
                Animation overAnimation = new AlphaAnimation(0f, 1.0f);
                overAnimation.setDuration(300L);
                overlayPanel.startAnimation(overAnimation);

                // Set animation complete listener.
                overAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        EditorViewBodyBase.this.post(new Runnable() {

                            @Override
                            public void run() {
                                topPanel.setVisibility(VISIBLE);
                                bottomPanel.setVisibility(VISIBLE);
                            }
                        });
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}

                    @Override
                    public void onAnimationStart(Animation animation) {}
                });
            }
        });
    }

    @Override
    public void hidePanels(final Animation.AnimationListener listener) {
        this.post(new Runnable() {
            @Override
            public void run() {

                // Hide the render and overlay views, and show the displayView.
                renderView.setVisibility(GONE);
                displayView.setVisibility(VISIBLE);
                overlayView.setVisibility(GONE);

                // Sliding animation for top bar;
                Animation topAnimation = new TranslateAnimation(0, 0, 0, -topPanel.getHeight());
                topAnimation.setDuration(300L);
                topPanel.startAnimation(topAnimation);

                // Sliding animation for bottom bar.
                Animation bottomAnimation = new TranslateAnimation(0, 0, 0, bottomPanel.getHeight());
                bottomAnimation.setDuration(300L);
                bottomPanel.startAnimation(bottomAnimation);

                displayView.resetScale();

                // Fade-out animation for overlay.
                Animation overlayAnimation = new AlphaAnimation(1.0f, 0f);
                overlayAnimation.setDuration(300L);
                overlayPanel.startAnimation(overlayAnimation);

                // A caller's listener replaces none here; it is attached to the overlay fade,
                // which ends the hide sequence.
                if (listener != null) {
                    overlayAnimation.setAnimationListener(listener);
                }
            }
        });
    }

    @Override
    public boolean isEngineActive() {
        // Pending work is whatever the render view reports as a changed effect parameter, combined
        // with the base class's own check.
        boolean active = renderView.isParamChanged(effectParamId);
        return active || super.isEngineActive();
    }

    protected void incrementActionCount() {
        actionCount++;
    }

    protected void resetActionCount() {
        actionCount = 0;
    }

    /**
     * Thresholds depend on edit mode: 20 actions for modes 43 and 44 and 13 for mode 45; any other
     * mode is never ready. For example, in mode 45 the twelfth action still returns false and the
     * thirteenth returns true.
     */
    protected boolean isEditReady() {
        boolean result;

        switch (this.getEditMode()) {
            case 43:
                result = actionCount >= 20;
                break;
            case 44:
                result = actionCount >= 20;
                break;
            case 45:
                result = actionCount >= 13;
                break;
            default:
                result = false;
        }

        return result;
    }

    /**
     * The two-element array is passed to the scale view's mapPoints and returned, so the result
     * holds whatever coordinates that call writes back.
     */
    protected float[] mapPointToView(PointF point) {
        float[] fValues = new float[]{point.x, point.y};
        renderView.getScaleView().mapPoints(fValues);
        return fValues;
    }

    protected float getMatrixScale() {
        Matrix matrix = renderView.getScaleView().getTouchMatrix();
        float[] fValues = new float[9];
        matrix.getValues(fValues);
        // Index 0 of Matrix.getValues is MSCALE_X. It equals the horizontal zoom (for example 1.5
        // at 150%) only while the matrix has no rotation or skew.
        return fValues[0];
    }

    protected ParamBase getParams() {
        if (renderView != null) {
            return renderView.getParam(effectParamId);
        }
        return null;
    }

    protected void refreshRender() {
        if (renderView != null) {
            renderView.requestRender();
        }
    }

    /**
     * Shows the toast only if more than 3000 ms have passed since the previous call, but every
     * call resets the timer. With calls at 0, 2000 and 4000 ms, only the first shows, because 4000
     * - 2000 is not over 3000.
     */
    @SuppressLint("ShowToast")
    protected void showLimitToast() {
        if (System.currentTimeMillis() - lastToastTime > 3 * 1000) {
            if (toast == null) {
                toast = Toast.makeText(context, getResources().getString(R.string.adedit_effect_limit_toast), Toast.LENGTH_SHORT);
            }
            toast.show();
        }

        lastToastTime = System.currentTimeMillis();
    }

    protected void applyEffectParam() {
        if (renderView != null) {
            renderView.updateParam(effectParamId);
        }
    }

    /**
     * Default scale type read by initRenderView; subclasses may override it.
     */
    protected ScaleType getScaleTye() {
        return ScaleType.FILL;
    }

    /**
     * The overlay is inserted at index 1, above the render view at index 0, and starts disabled.
     */
    protected void initOverlay() {
        overlayView = this.createOverlayView();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ABOVE, R.id.editor_panel_bottom);
        this.addView(overlayView, 1, params);
        overlayView.setEnabled(false);
    }

    /**
     * Uses a fixed surface size, the gesture flags read at construction, and the scale type from
     * getScaleTye. The prepared callback forwards to the subclass's onRenderPrepared.
     */
    protected void initRenderView() {
        if (renderView != null) {
            renderView.setRenderScaleType(this.getScaleTye());
            renderView.setSurfaceViewSizeFixed(true);
            renderView.getScaleView().setGestureEnabled(touchEnabled, zoomEnabled);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.ABOVE, R.id.editor_panel_bottom);
            this.addView(renderView, 0, params);

            renderView.setRenderPreparedCallback(new RenderViewBase.RenderPreparedCallback() {
                @Override
                public void onRenderPrepared() {
                    EditorViewBodyBase.this.onRenderPrepared();
                }
            });
        }
    }

    /**
     * Switches the render view between the original and the processed image and swaps the button
     * drawable to match.
     */
    @Override
    protected void setOriginal(boolean isOriginal) {
        originalButton.setVisibility(VISIBLE);
        if (isOriginal) {
            renderView.showOriginal(true);
            originalButton.setBackgroundResource(R.drawable.adedit_but_original_pressed);
        } else {
            renderView.showOriginal(false);
            originalButton.setBackgroundResource(R.drawable.adedit_but_original_normal);
        }
    }
}
