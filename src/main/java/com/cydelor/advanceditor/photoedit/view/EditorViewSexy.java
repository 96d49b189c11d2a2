/*
 * Runs a brush-style body reshape tool: the user places a circle on the photo by touch, then drags
 * a centred slider to set how strongly that spot is pushed. Each spot becomes one entry in the
 * shared SexyParams point list that the renderer reads. Touches on the zoomable render surface go
 * to the ReshapeAdjustView overlay, whose listener appends a new point; slider moves then rewrite
 * the newest point and re-render. Radii are divided by the current zoom, clamped to 1..4, so a
 * brush keeps its size on screen. initReshapeView must run before touches or applyEffect, since it
 * loads sourceBitmap and wires the overlay listener; confirm renders the full-size result back
 * into the editor.
 */
package com.cydelor.advanceditor.photoedit.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.cydelor.advanceditor.editbase.AppConfig;
import com.cydelor.advanceditor.editbase.EditorHost;
import com.cydelor.advanceditor.photoedit.R;
import com.cydelor.advanceditor.photoedit.body.adjustview.CenterSeekBar;
import com.cydelor.advanceditor.photoedit.body.adjustview.ReshapeAdjustView;
import com.cydelor.advanceditor.photoedit.course.SexyCourseActivity;
import com.cydelor.render.callback.RenderCallback;
import com.cydelor.render.param.SexyParams;

/**
 * Plastic surgery sexy
 */
public class EditorViewSexy extends EditorViewBodyBase implements
        CenterSeekBar.OnCenterSeekBarChangeListener, View.OnClickListener, View.OnTouchListener {

    /**
     * Signed strength written into each point; the slider sets it as (progress - 50) / 250, so the
     * bar's centre gives 0.
     */
    private float brushStrength = 0.05f;

    private CenterSeekBar strengthBar;
    private Bitmap sourceBitmap;
    private SexyParams sexyParams;

    /**
     * True once the slider has moved since the last placed point; onAdjust uses it to decide
     * whether the previous point is kept or replaced.
     */
    private boolean isAdjusting = false;
    /**
     * Zoom factor sampled during two-finger moves; it is clamped to 1..4 before it divides the
     * brush radius.
     */
    private float lastMatrixScale = 1.0f;

    public EditorViewSexy(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public EditorViewSexy(Context context, EditorHost host) {
        super(context, host, 44);
        initViews();
    }

    @Override
    protected void onRenderPrepared() {
        // Once rendering is ready, the live render replaces the static display and the controls
        // unlock; initViews leaves the bar disabled until this point.
        displayView.setVisibility(View.GONE);
        overlayView.setVisibility(View.VISIBLE);
        strengthBar.setEnabled(true);
        overlayView.setEnabled(true);
    }

    @Override
    protected void onInitAfterLayout() {
        RelativeLayout.inflate(getContext(), R.layout.adedit_editor_panel_sexy_bottom, bottomPanel);
    }

    @Override
    protected void onPostSetup() {
        initReshapeView();
        bottomPanel.setVisibility(VISIBLE);
        displayView.setVisibility(GONE);
        overlayView.setVisibility(VISIBLE);
    }

    @Override
    protected View createOverlayView() {
        return new ReshapeAdjustView(context);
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
        return 108;
    }

    @Override
    protected void applyEffect() {
        // The output buffer matches the source size, so sourceBitmap must already be set by
        // initReshapeView. saveResult fills it through a callback, and handleConfirm(0) closes the
        // tool whether or not saving succeeded; the editor bitmap, preview and saved step change
        // only on success.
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
        // Stays active until the point parameters report ready, or while the base engine is still
        // busy.
        return !sexyParams.isReady() || super.isEngineActive();
    }

    private void initReshapeView() {
        // Loads the current image into the renderer and gives the overlay its width/height ratio,
        // e.g. 3000x2000 gives 1.5, so the overlay can map its circle onto the image.
        sourceBitmap = engine.getImage().getBitmap();

        renderView.setImage(sourceBitmap);
        renderView.getScaleView().setTextureSize(sourceBitmap.getWidth(), sourceBitmap.getHeight());

        ReshapeAdjustView adjustView = (ReshapeAdjustView) overlayView;
        adjustView.setImageScale(1.0f * sourceBitmap.getWidth() / sourceBitmap.getHeight());

        adjustView.setOnSexyAdjustListener(new ReshapeAdjustView.OnSexyAdjustListener() {
            @Override
            public void onTouchDown() {
                strengthBar.setEnabled(false);
            }

            @Override
            public void onAdjust(PointF touchDown, float menuRadius) {
                // If the slider was not moved after the last placement, that pending point is
                // dropped, so repeated taps move one point instead of stacking unused ones: tap A,
                // then tap B without sliding, leaves only B.
                if (!isAdjusting && !sexyParams.getPoints().isEmpty()) {
                    sexyParams.getPoints().remove(sexyParams.getPoints().size() - 1);
                }

                // The point stores radius over clamped zoom, strength, u and a flipped v. At zoom
                // 2 a radius of 0.2 is stored as 0.1; at zoom 6 the clamp gives 4 and it is stored
                // as 0.05; a v of 0.25 becomes 0.75.
                float[] _uv = mapPointToView(touchDown);
                sexyParams.points.add(new float[]{
                        ((ReshapeAdjustView) overlayView).getRadius() / Math.min(Math.max(lastMatrixScale, 1), 4),
                        brushStrength, _uv[0], 1 - _uv[1]});

                // The bar is unlocked and recentred for this new point; isAdjusting stays false
                // until the user drags it.
                strengthBar.setEnabled(true);
                strengthBar.setProgress(50);
                isAdjusting = false;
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
        Intent intent = new Intent(context, SexyCourseActivity.class);
        intent.putExtra("isAuto", isAuto);
        context.startActivity(intent);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        // The base supplies the params object; it is cast here and reaches the renderer through
        // applyEffectParam.
        sexyParams = (SexyParams) getParams();

        strengthBar = (CenterSeekBar) findViewById(R.id.editor_seekbar);
        strengthBar.setOnSeekBarChangeListener(this);
        // Disabled until onRenderPrepared, so strength cannot be set before there is a surface to
        // draw on.
        strengthBar.setEnabled(false);

        findViewById(R.id.iv_sexy_guide).setOnClickListener(this);

        adjustLayout();
        bindButtons();

        // Zoom is capped at 4, the same bound used when dividing brush radii.
        renderView.getScaleView().setMaxScaleFactor(4.0f);
        renderView.getScaleView().setOnTouchListener(this);

        // When an edit result already exists the image is loaded now; onPostSetup loads it as
        // well.
        if (hasEditResult()) {
            initReshapeView();
        }

        displayView.setEnableScaled(false);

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
    public void onClick(View view) {
        if (view.getId() == R.id.iv_sexy_guide) {
            openCourse(false);
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onProgressChanged(int progress, boolean fromUser) {
        if (fromUser) {
            // Slider moves are ignored once isEditReady reports true; onStopTrackingTouch then
            // shows the limit toast.
            if (isEditReady()) {
                return;
            }

            isAdjusting = true;

            // Progress is re-centred on 50: progress 75 gives 25, shown as 25%, and a strength of
            // 0.1; progress 25 gives -0.1.
            progress = progress - 50;
            brushStrength = progress / 250.0f;

            // Show strength
            barText.setVisibility(VISIBLE);
            barText.setText(progress + "%");
            barText.clearAnimation();

            if (sexyParams != null) {
                // A slide before any placement creates a first point at the overlay's current
                // circle, so there is always a newest point to edit.
                if (sexyParams.points.isEmpty()) {
                    float[] _uv = mapPointToView(((ReshapeAdjustView) overlayView).getCenter());
                    sexyParams.points.add(new float[]{
                            ((ReshapeAdjustView) overlayView).getRadius() / Math.min(Math.max(lastMatrixScale, 1), 4),
                            brushStrength,
                            _uv[0],
                            1 - _uv[1]});
                }

                // The newest point is rewritten in full, so a zoom change or circle move since
                // placement is picked up along with the new strength.
                sexyParams.points.get(sexyParams.points.size() - 1)[0] = ((ReshapeAdjustView) overlayView).getRadius() / Math.min(Math.max(lastMatrixScale, 1), 4);
                sexyParams.points.get(sexyParams.points.size() - 1)[1] = brushStrength;

                float[] _uv = mapPointToView(((ReshapeAdjustView) overlayView).getCenter());
                sexyParams.points.get(sexyParams.points.size() - 1)[2] = _uv[0];
                sexyParams.points.get(sexyParams.points.size() - 1)[3] = 1 - _uv[1];
            }

            applyEffectParam();
            refreshRender();
        }
    }

    @Override
    public void onStartTrackingTouch(CenterSeekBar seekBar) {
        ((ReshapeAdjustView) overlayView).setEnabled(true);
        // While sliding, the overlay circle is enabled to preview the brush, and each drag counts
        // as one action.
        scheduleHideLabel();
        incrementActionCount();
    }

    @Override
    public void onStopTrackingTouch(CenterSeekBar seekBar) {
        ((ReshapeAdjustView) overlayView).setEnabled(false);
        ((ReshapeAdjustView) overlayView).hide();

        // Releasing hides the circle again; at the limit the toast tells the user why the slider
        // had no effect.
        if (isEditReady()) {
            // Limit toast
            showLimitToast();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returning false leaves the event to the scale view, so pinch zoom keeps working, while
        // single-finger events drive the overlay circle.
        int pointerCnt = event.getPointerCount();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                //修型开始
                if (1 == pointerCnt) {
                    ((ReshapeAdjustView) overlayView).onTouchDown(event);
                    ((ReshapeAdjustView) overlayView).invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                //修型结束
                if (1 == pointerCnt) {
                    // Finger up unlocks the bar that the overlay listener's onTouchDown locked.
                    strengthBar.setEnabled(true);
                    ((ReshapeAdjustView) overlayView).onTouchUp(event);
                    ((ReshapeAdjustView) overlayView).invalidate();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                //修型中
                if (1 == pointerCnt) {
                    ((ReshapeAdjustView) overlayView).onTouchMove(event);
                    ((ReshapeAdjustView) overlayView).invalidate();
                } else if (2 == pointerCnt) {
                    // During a two-finger pinch the zoom is saved for later radius scaling, and
                    // the circle is redrawn at that scale.
                    lastMatrixScale = getMatrixScale();
                    ((ReshapeAdjustView) overlayView).setEffectScale(lastMatrixScale);
                    ((ReshapeAdjustView) overlayView).show();
                }
                break;
            // Lifting one of two fingers re-enables the overlay that ACTION_POINTER_DOWN turned
            // off.
            case MotionEvent.ACTION_POINTER_UP:
                //多指
                if (2 == pointerCnt) {
                    ((ReshapeAdjustView) overlayView).setEnabled(true);
                }
                break;
            // A second finger starts a pinch: the bar returns to centre, and the circle is reset
            // and disabled so the pinch does not place a point.
            case MotionEvent.ACTION_POINTER_DOWN:
                //多指
                strengthBar.setProgress(50);
                ((ReshapeAdjustView) overlayView).reset();
                ((ReshapeAdjustView) overlayView).setEnabled(false);
                break;
        }
        return false;
    }

}
