/*
 * Runs a push-style slimming tool on the photo. Touches on the zoomable render surface are
 * forwarded to a SlimAdjustView circle, whose listener turns each down, move and up into a
 * SlimParams update (mode 0, 1, 2) with a radius and a centre in texture coordinates, then
 * re-renders. The seek bar only sets the brush size, shown as the circle's scale, and it is locked
 * while a stroke is in progress. initAdjustFromImage must run first, because it loads sourceBitmap
 * and wires the listener; confirm renders the full-size result back into the photo editor and
 * closes the tool.
 */
package com.cydelor.advanceditor.photoedit.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.cydelor.advanceditor.editbase.AppConfig;
import com.cydelor.advanceditor.editbase.EditorHost;
import com.cydelor.advanceditor.photoedit.R;
import com.cydelor.advanceditor.photoedit.body.adjustview.SlimAdjustView;
import com.cydelor.advanceditor.photoedit.course.SlimCourseActivity;
import com.cydelor.render.callback.RenderCallback;
import com.cydelor.render.param.SlimParams;

/**
 * Plastic surgery slim
 */
public class EditorViewSlim extends EditorViewBodyBase implements
        View.OnClickListener, SeekBar.OnSeekBarChangeListener, View.OnTouchListener {
    /**
     * Brush size from the seek bar: 0.1 at progress 0, rising 0.002 per step. It is halved and
     * divided by the clamped zoom to give the radius.
     */
    private float strength = 0.1f;

    private SeekBar seekBar;

    private Bitmap sourceBitmap;
    /**
     * Source size kept as floats; it is cast back to int only for the texture size.
     */
    private float imageWidth, imageHeight;

    /**
     * Finger position at ACTION_DOWN; moves that stay within 10 px of it are not forwarded.
     */
    private PointF lastTouch = new PointF();

    private SlimParams slimParams;

    public EditorViewSlim(Context context, EditorHost host) {
        super(context, host, 43);
        initViews();
    }

    public EditorViewSlim(Context context, AttributeSet attr) {
        super(context, attr);
        initViews();
    }

    @Override
    protected void onRenderPrepared() {
        displayView.setVisibility(View.GONE);
        overlayView.setVisibility(View.VISIBLE);

        // Swaps the static display for the live render and unlocks input; the overlay circle is
        // refreshed on a 500 ms delay through the overlay's own queue.
        final long delay = 500;
        overlayView.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((SlimAdjustView) overlayView).refresh();
            }
        }, delay);

        seekBar.setEnabled(true);
        overlayView.setEnabled(true);
    }

    @Override
    protected void onInitAfterLayout() {
        // Inflate the bottom panel
        RelativeLayout.inflate(getContext(), R.layout.adedit_editor_panel_afinar_bottom, bottomPanel);
    }

    @Override
    protected void onPostSetup() {
        initAdjustFromImage();
        bottomPanel.setVisibility(VISIBLE);
        displayView.setVisibility(GONE);
        overlayView.setVisibility(VISIBLE);
        overlayView.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((SlimAdjustView) overlayView).refresh();
            }
        }, 500);
    }

    @Override
    protected View createOverlayView() {
        return new SlimAdjustView(context);
    }

    @Override
    protected boolean hasTouchRegion() {
        return true;
    }

    @Override
    protected boolean hasZoomRegion() {
        return false;
    }

    @Override
    protected int getEffectId() {
        // Android 5.0 and later use effect 117; older releases use 133.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return 117;
        }
        return 133;
    }

    @Override
    protected void applyEffect() {
        // The current parameter set is pushed to the renderer first. The buffer matches the source
        // size, and handleConfirm(0) closes the tool even when saving fails; the editor bitmap,
        // preview and saved step change only on success.
        renderView.updateEffectParam(effectParamId);
        final Bitmap result =
                Bitmap.createBitmap(sourceBitmap.getWidth(),
                        sourceBitmap.getHeight(),
                        Bitmap.Config.ARGB_8888);
        if (result != null) {
            renderView.saveResult(result, new RenderCallback() {
                @Override
                public void onResult(boolean success) {
                    if (success && null != photoEditor && null != result) {
                        photoEditor.setBitmap(result);
                        photoEditor.getEditContext().getPreview().update(photoEditor.getImage().getBitmap());
                        photoEditor.saveStep();
                    }
                    handleConfirm(0);
                }
            });
        }
    }

    @Override
    public boolean isEngineActive() {
        // Stays active until the slim parameters report ready, or while the base engine is still
        // busy.
        return !slimParams.isReady() || super.isEngineActive();
    }

    private void initAdjustFromImage() {
        // Loads the editor's current bitmap into the renderer and gives the overlay its aspect
        // ratio, e.g. 1080x1920 gives 0.5625.
        sourceBitmap = photoEditor.getImage().getBitmap();
        renderView.setImage(sourceBitmap);

        imageWidth = sourceBitmap.getWidth();
        imageHeight = sourceBitmap.getHeight();

        renderView.getScaleView().setTextureSize((int) imageWidth, (int) imageHeight);

        SlimAdjustView adjustView = (SlimAdjustView) overlayView;
        adjustView.setImageScale(1.0f * sourceBitmap.getWidth() / sourceBitmap.getHeight());

        adjustView.setOnAfinarAdjustLintener(new SlimAdjustView.OnAfinarAdjustListener() {
            @Override
            public void onTouchDown(PointF circleCenter, PointF touchPoint) {
                // Past the edit limit the stroke is ignored; only onTouchUp shows the toast, so
                // the user sees it once per stroke.
                if (isEditReady()) {
                    return;
                }

                // The bar is locked for the whole stroke and unlocked again in onTouchUp.
                seekBar.setEnabled(false);

                // Mode 0 starts a stroke at the circle's centre. radius = strength / clamp(zoom,
                // 1, 4) / 2, so strength 0.2 at zoom 2 gives 0.05, and at zoom 0.5 the clamp keeps
                // it at 0.1. y is flipped, so 0.3 becomes 0.7.
                slimParams.mode = 0;
                slimParams.radius = strength / Math.min(Math.max(getMatrixScale(), 1), 4) / 2f;
                slimParams.center.x = mapPointToView(circleCenter)[0];
                slimParams.center.y = 1 - mapPointToView(circleCenter)[1];

                applyEffectParam();
                refreshRender();
            }

            @Override
            public void onTouchMove(PointF circleCenter, PointF touchPoint) {
                if (isEditReady()) {
                    return;
                }

                seekBar.setEnabled(false);

                // Mode 1 follows the finger position, not the circle centre.
                slimParams.mode = 1;
                slimParams.radius = strength / Math.min(Math.max(getMatrixScale(), 1), 4) / 2f;
                slimParams.center.x = mapPointToView(touchPoint)[0];
                slimParams.center.y = 1 - mapPointToView(touchPoint)[1];

                applyEffectParam();
                refreshRender();
            }

            @Override
            public void onTouchUp(PointF circleCenter, PointF touchPoint) {
                if (isEditReady()) {
                    // Limit toast
                    showLimitToast();
                    return;
                }

                seekBar.setEnabled(true);

                // Mode 2 ends the stroke at the release point; only a completed stroke counts as
                // an action.
                slimParams.mode = 2;
                slimParams.radius = strength / Math.min(Math.max(getMatrixScale(), 1), 4) / 2f;
                slimParams.center.x = mapPointToView(touchPoint)[0];
                slimParams.center.y = 1 - mapPointToView(touchPoint)[1];

                applyEffectParam();
                refreshRender();

                incrementActionCount();
            }
        });
    }

    @Override
    protected void bindButtons() {
        findViewById(R.id.editor_button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDoubleClick()) return;
                handleCancel(-1);
            }
        });
        findViewById(R.id.editor_button_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDoubleClick()) return;
                prepareEdit();
            }
        });
    }

    private void openCourse(boolean isAuto) {
        Intent intent = new Intent(context, SlimCourseActivity.class);
        intent.putExtra("isAuto", isAuto);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_slim_guide) {
            openCourse(false);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        slimParams = (SlimParams) getParams();

        seekBar = (SeekBar) findViewById(R.id.editor_seekbar);
        // Starts at 0, matching the initial strength of 0.1, and stays disabled until
        // onRenderPrepared.
        seekBar.setProgress(0);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setEnabled(false);

        // Picks the progress drawable by API level: the selector resource from Android 6.0 on, the
        // plain bar before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            seekBar.setProgressDrawable(getResources().getDrawable(
                    R.drawable.adedit_palybar_bg_selector));
        } else {
            seekBar.setProgressDrawable(getResources().getDrawable(
                    R.drawable.adedit_playbar_bg));
        }

        findViewById(R.id.iv_slim_guide).setOnClickListener(this);

        // Reset to the progress-0 value so the brush size matches the bar.
        strength = 0.1f;

        adjustLayout();
        bindButtons();

        // Zoom is capped at 4, the same bound used in the radius clamp.
        renderView.getScaleView().setMaxScaleFactor(4.0f);
        renderView.getScaleView().setOnTouchListener(this);

        // When an edit result already exists the image is loaded now; onPostSetup loads it as
        // well.
        if (hasEditResult()) {
            initAdjustFromImage();
        }

        // When the config flag is set, the tutorial opens on its own after 300 ms with isAuto
        // true, which tells it apart from a tap on the guide icon.
        if (AppConfig.getInstance().getBoolean("firstshowcourse")) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    openCourse(true);
                }
            }, 300);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Maps progress to brush size: progress 0 gives 0.1, 50 gives 0.2, 100 gives 0.3. Only
            // user drags change it.
            strength = progress * 0.2f / 100f + 0.1f;
            ((SlimAdjustView) overlayView).setScale(strength);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The overlay is disabled while sliding, so it ignores touches during the drag.
        overlayView.setEnabled(false);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Re-enables the overlay and redraws the circle 300 ms after release.
        long delay = 300;
        overlayView.setEnabled(true);
        overlayView.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((SlimAdjustView) overlayView).refresh();
            }
        }, delay);
    }

    /**
     * Straight-line distance in pixels from the ACTION_DOWN point, not from the previous move:
     * down at (100,100) and a move to (106,108) gives 10.
     */
    private float getTouchDistance(MotionEvent event) {
        float dx = event.getX() - lastTouch.x;
        float dy = event.getY() - lastTouch.y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returns false so the scale view still handles zoom and pan; events also go to the
        // overlay, which calls back into the listener set in initAdjustFromImage.
        int pointerCnt = event.getPointerCount();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                //修型开始
                lastTouch.x = event.getX();
                lastTouch.y = event.getY();

                ((SlimAdjustView) overlayView).onTouchDown(event);
                ((SlimAdjustView) overlayView).dispatchTouch(event);
                ((SlimAdjustView) overlayView).invalidate();
                break;
            // Release is forwarded whatever the pointer count.
            case MotionEvent.ACTION_UP:
                //修型结束
                ((SlimAdjustView) overlayView).onTouchUp(event);
                ((SlimAdjustView) overlayView).dispatchTouch(event);
                ((SlimAdjustView) overlayView).invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                //修型中
                if (1 == pointerCnt) {
                    // The test is strictly greater than 10, so the move in the example above is
                    // dropped, and small jitter after touching down is not sent as mode 1.
                    if (getTouchDistance(event) > 10) {
                        ((SlimAdjustView) overlayView).onTouchMove(event);
                        ((SlimAdjustView) overlayView).dispatchTouch(event);
                        ((SlimAdjustView) overlayView).invalidate();
                    }
                }
                break;
            // A second finger starts a pinch: the circle is reset and redrawn, and the overlay is
            // disabled so the pinch does not draw. onStopTrackingTouch and onRenderPrepared enable
            // it again.
            case MotionEvent.ACTION_POINTER_DOWN:
                //多指
                ((SlimAdjustView) overlayView).reset();
                ((SlimAdjustView) overlayView).refresh();
                ((SlimAdjustView) overlayView).setEnabled(false);
                break;
            default:
                break;
        }
        return false;
    }

}
