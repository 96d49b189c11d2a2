/*
 * Runs the muscle body-edit screen, where the user picks a muscle overlay from a thumbnail strip,
 * sets its strength with a slider and drags handles on a MuscleAdjustView overlay. Every control
 * writes into one shared MuscleParams object and then calls applyEffectParam followed by
 * refreshRender, so the preview follows each change. Touches on the render view's scale view are
 * routed to the overlay, either as handle drags or as zoom gestures. On confirm, applyEffect
 * captures the rendered frame into a new bitmap, hands it to photoEditor and commits it. The
 * constructors must load the thumbnail lists before initViews, which reads them.
 */
package com.cydelor.advanceditor.photoedit.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.advanceditor.editbase.EditorHost;
import com.cydelor.advanceditor.photoedit.R;
import com.cydelor.advanceditor.photoedit.resource.ThumbPathProvider;
import com.cydelor.advanceditor.photoedit.resource.adapter.MuscleThumbAdapter;
import com.cydelor.advanceditor.photoedit.body.adjustview.MuscleAdjustView;
import com.cydelor.render.callback.RenderCallback;
import com.cydelor.render.param.MuscleParams;

import java.util.ArrayList;
import java.util.List;

public class EditorViewMuscle extends EditorViewBodyBase
        implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, View.OnTouchListener {
    private RecyclerView muscleRecycler;
    private MuscleThumbAdapter muscleAdapter;
    private TextView femaleTab;
    private TextView maleTab;
    private ImageView adjustChangeView;
    private SeekBar strengthSeekBar;
    /**
     * Both lists start empty rather than null, so isEmpty checks stay valid when the provider
     * returns nothing or the wrong number of groups; mode 47 only ever fills this list.
     */
    private List<String> maleThumbPaths = new ArrayList<>();
    private List<String> femaleThumbPaths = new ArrayList<>();
    /**
     * This is the base view's params object, cast once in initViews. Fields are changed in place
     * and only reach the renderer on the next applyEffectParam call.
     */
    private MuscleParams muscleParams;
    private PointF lastTouchPoint = new PointF();
    private float imageWidth;
    private float imageHeight;
    /**
     * Set by loadSourceBitmap. applyEffect sizes its output from it, so it must be loaded before
     * confirm.
     */
    private Bitmap sourceBitmap;

    public EditorViewMuscle(Context context, EditorHost host, int editMode) {
        super(context, host, editMode);

        // setupThumbList passes maleThumbPaths to the adapter, and resetAdjust takes its first
        // entry, so the lists must be filled first.
        loadThumbPaths();
        initViews();
    }

    public EditorViewMuscle(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadThumbPaths();
        initViews();
    }

    @Override
    public boolean isEngineActive() {
        // Reports active work when the muscle params hold anything or when the base view has its
        // own pending state.
        return !muscleParams.isEmpty() || super.isEngineActive();
    }

    @Override
    protected boolean hasTouchRegion() {
        return true;
    }

    @Override
    protected boolean hasZoomRegion() {
        return false;
    }

    // Mode 46 has a male and a female list, mode 47 a single list.
    private void loadThumbPaths() {
        List<List<String>> thumbPaths = ThumbPathProvider.getThumbPathGroups(getEditMode());
        // When the group count does not match the mode, the lists keep their previous contents;
        // from the constructor those are the empty defaults.
        if (getEditMode() == 46) {
            if (thumbPaths != null && thumbPaths.size() == 2) {
                maleThumbPaths = thumbPaths.get(0);
                femaleThumbPaths = thumbPaths.get(1);
            }
        } else if (getEditMode() == 47) {
            if (thumbPaths != null && thumbPaths.size() == 1) {
                maleThumbPaths = thumbPaths.get(0);
            }
        }
    }

    /**
     * Shows the overlay, slider and compare button again (onNoneSelected hides them), stores the
     * mask path and strength, and marks the params dirty and enabled before pushing and
     * re-rendering.
     */
    private void applyMuscle(String strPath, float muscleRatio) {
        overlayView.setVisibility(View.VISIBLE);
        filterSeekLayout.setVisibility(View.VISIBLE);
        originalButton.setVisibility(View.VISIBLE);
        muscleParams.resPath = strPath;
        muscleParams.strength = muscleRatio;
        muscleParams.dirty = true;
        muscleParams.enabled = true;

        applyEffectParam();
        refreshRender();
    }

    private void loadSourceBitmap() {
        sourceBitmap = photoEditor.getCurrentImage().getBitmap();
        renderView.setImage(sourceBitmap);
        imageWidth = sourceBitmap.getWidth();
        imageHeight = sourceBitmap.getHeight();
        // The float size fields are cast back to int so the scale view's texture matches the
        // bitmap pixel for pixel.
        renderView.getScaleView().setTextureSize((int) imageWidth, (int) imageHeight);
    }

    @SuppressLint({"ClickableViewAccessibility"})
    private void initViews() {
        // Assigned before anything else, because setProgress below may fire onProgressChanged, and
        // resetAdjust and the points listener also write here.
        muscleParams = (MuscleParams) getParams();
        maleTab = bottomPanel.findViewById(R.id.tv_muscle_male);
        maleTab.setSelected(true);
        femaleTab = bottomPanel.findViewById(R.id.tv_muscle_female);
        adjustChangeView = findViewById(R.id.iv_adjust_change);
        adjustChangeView.setOnClickListener(this);
        strengthSeekBar = findViewById(R.id.editor_filter_seek);
        strengthSeekBar.setOnSeekBarChangeListener(this);
        // 100 maps to strength 1.0, matching the default that resetAdjust writes.
        strengthSeekBar.setProgress(100);
        ((MuscleAdjustView) overlayView).setRender(renderView);
        setupThumbList();
        adjustLayout();
        bindButtons();
        // With an existing edit result the bitmap is loaded now; otherwise onPostSetup loads it.
        if (hasEditResult()) {
            loadSourceBitmap();
        }
        // The male tab was selected above, so the first male entry becomes the initial mask.
        resetAdjust();
        ((MuscleAdjustView) overlayView)
                .setOnAdjustChangedListener(
                        new MuscleAdjustView.AdjustListener() {
                            @Override
                            public void onPointsChanged(float[] points) {
                                // The overlay sends a full points array, which replaces the
                                // previous one rather than merging with it.
                                muscleParams.points = points;
                                applyEffectParam();
                                refreshRender();
                            }
                        });
    }

    private void toggleAdjustMode() {
        // The drawable level doubles as the toggle state: level 0 switches the overlay to mode 1
        // and the icon to level 1, and the next tap reverses both.
        if (adjustChangeView.getDrawable().getLevel() == 0) {
            adjustChangeView.setImageLevel(1);
            ((MuscleAdjustView) overlayView).setMode(1);
        } else {
            adjustChangeView.setImageLevel(0);
            ((MuscleAdjustView) overlayView).setMode(0);
        }
        overlayView.invalidate();
    }

    private void resetAdjust() {
        overlayView.setVisibility(View.VISIBLE);
        originalButton.setVisibility(View.VISIBLE);
        filterSeekLayout.setVisibility(View.VISIBLE);
        renderView.getScaleView().setMaxScaleFactor(2.0f);
        renderView.getScaleView().setOnTouchListener(this);
        // Strength is reset and the path is cleared. If the selected tab's list is empty, the path
        // stays cleared.
        muscleParams.strength = 1.0f;
        muscleParams.resPath = "";
        muscleParams.dirty = true;
        muscleParams.enabled = true;
        if (maleTab.isSelected()) {
            if (!maleThumbPaths.isEmpty()) {
                // The thumbnail path becomes the mask path by replacing "thumb.jpg" with "m.png";
                // for example ".../a/thumb.jpg" becomes ".../a/m.png". String.replace changes
                // every occurrence.
                muscleParams.resPath = maleThumbPaths.get(0).replace("thumb.jpg", "m.png");
            }
        } else {
            if (!femaleThumbPaths.isEmpty()) {
                muscleParams.resPath = femaleThumbPaths.get(0).replace("thumb.jpg", "m.png");
            }
        }
    }

    private void setupThumbList() {
        // One RecyclerView serves both tabs; a tab switch swaps the adapter's data instead of
        // using a second list.
        muscleRecycler = findViewById(R.id.rv_muscle_male);
        muscleRecycler.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        muscleAdapter = new MuscleThumbAdapter(context);
        muscleRecycler.setAdapter(muscleAdapter);
        muscleAdapter.setData(maleThumbPaths);
        muscleAdapter.setOnItemListener(
                new MuscleThumbAdapter.ItemListener() {
                    @Override
                    public void onItemClick(int position, String paramPath) {
                        // Slider progress 75 gives strength 0.75 for the tapped item.
                        applyMuscle(paramPath.replace("thumb.jpg", "m.png"), strengthSeekBar.getProgress() / 100.0f);
                    }

                    @Override
                    public void onNoneSelected() {
                        // Deselecting hides the controls and clears the mask but keeps the params
                        // dirty and enabled, so the renderer receives the cleared state and drops
                        // the effect. The overlay handles are then laid out afresh.
                        overlayView.setVisibility(View.GONE);
                        filterSeekLayout.setVisibility(View.GONE);
                        originalButton.setVisibility(View.GONE);
                        muscleParams.resPath = "";
                        muscleParams.strength = 1.0f;
                        muscleParams.dirty = true;
                        muscleParams.enabled = true;

                        applyEffectParam();
                        refreshRender();
                        ((MuscleAdjustView) overlayView).resetLayout();
                    }
                });
    }

    @Override
    protected void bindButtons() {
        findViewById(R.id.editor_button_cancel).setOnClickListener(this);
        findViewById(R.id.editor_button_confirm).setOnClickListener(this);
        maleTab.setOnClickListener(this);
        femaleTab.setOnClickListener(this);
        // Mode 47 has a single list, so both tabs are hidden. Any other mode leaves their
        // visibility as the layout sets it.
        if (getEditMode() == 47) {
            maleTab.setVisibility(View.GONE);
            femaleTab.setVisibility(View.GONE);
        } else if (getEditMode() == 46) {
            maleTab.setVisibility(View.VISIBLE);
            femaleTab.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected View createOverlayView() {
        return new MuscleAdjustView(context);
    }

    @Override
    protected void onPostSetup() {
        // The picture reaches the view after it is built, as in the other body views.
        loadSourceBitmap();
    }

    @Override
    protected void onRenderPrepared() {
        // Once rendering is ready, the render view replaces the display view and the overlay is
        // enabled for input.
        displayView.setVisibility(View.GONE);
        overlayView.setVisibility(View.VISIBLE);
        overlayView.setEnabled(true);
        // Posted, so the image area is read on a later pass of the UI thread rather than inside
        // this callback.
        renderView.post(
                new Runnable() {
                    @Override
                    public void run() {
                        ((MuscleAdjustView) overlayView).setmImageRectF(renderView.getImageArea());
                        invalidate();
                    }
                });
    }

    @Override
    protected void onInitAfterLayout() {
        // The tabs that initViews looks up in bottomPanel come from this layout.
        RelativeLayout.inflate(getContext(), R.layout.adedit_editor_panel_muscle_bottom, bottomPanel);
    }

    @Override
    public void onClick(View v) {
        // Repeated taps caught by the base view's guard are ignored.
        if (isDoubleClick()) {
            return;
        }
        if (v.getId() == R.id.editor_button_cancel) {
            findViewById(R.id.editor_bottom_compare_rl).setVisibility(View.GONE);
            handleCancel(-1);
        } else if (v.getId() == R.id.editor_button_confirm) {
            findViewById(R.id.editor_bottom_compare_rl).setVisibility(View.GONE);
            prepareEdit();
        } else if (v.getId() == R.id.tv_muscle_male) {
            // Tapping the already selected tab does nothing. Otherwise the strip shows the male
            // list and its first mask is applied at the current slider strength.
            if (!maleTab.isSelected()) {
                maleTab.setSelected(true);
                femaleTab.setSelected(false);
                muscleAdapter.setData(maleThumbPaths);
                if (!maleThumbPaths.isEmpty()) {
                    applyMuscle(
                            maleThumbPaths.get(0).replace("thumb.jpg", "m.png"),
                            strengthSeekBar.getProgress() / 100.0f);
                }
            }
        } else if (v.getId() == R.id.tv_muscle_female) {
            if (!femaleTab.isSelected()) {
                maleTab.setSelected(false);
                femaleTab.setSelected(true);
                muscleAdapter.setData(femaleThumbPaths);
                if (!femaleThumbPaths.isEmpty()) {
                    applyMuscle(
                            femaleThumbPaths.get(0).replace("thumb.jpg", "m.png"),
                            strengthSeekBar.getProgress() / 100.0f);
                }
            }
        } else if (v.getId() == R.id.iv_adjust_change) {
            toggleAdjustMode();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for programmatic changes too, such as setProgress(100) in initViews, so the
        // strength always matches the slider.
        muscleParams.strength = progress / 100.0f;
        applyEffectParam();
        refreshRender();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A one-pointer move drags handles and a two-pointer move zooms; moves with three or more
        // pointers are ignored. Pointer down and up events always go to zoom handling.
        int pointerCount = event.getPointerCount();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchPoint.x = event.getX();
                lastTouchPoint.y = event.getY();
                ((MuscleAdjustView) overlayView).handleTouch(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
                ((MuscleAdjustView) overlayView).onZoomTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (1 == pointerCount) {
                    ((MuscleAdjustView) overlayView).handleTouch(event);
                } else if (2 == pointerCount) {
                    ((MuscleAdjustView) overlayView).onZoomTouch(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                ((MuscleAdjustView) overlayView).handleTouch(event);
                break;
            default:
                break;
        }
        // The event is not consumed, so the scale view's own touch handling still receives it.
        return false;
    }

    @Override
    protected void applyEffect() {
        // The output bitmap is ARGB_8888 and the same size as the source; captureFrame draws the
        // current render into it.
        final Bitmap result =
                Bitmap.createBitmap(
                        sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        if (result != null && renderView != null) {
            renderView.captureFrame(
                    result,
                    new RenderCallback() {
                        @Override
                        public void onResult(boolean ok) {
                            // On success the result replaces the current image, the preview is
                            // refreshed from it, and the edit is committed.
                            if (ok && photoEditor != null && result != null) {
                                photoEditor.setResultBitmap(result);
                                photoEditor
                                        .getEditor()
                                        .getPreview()
                                        .setImage(photoEditor.getCurrentImage().getBitmap());
                                photoEditor.commit();
                            }
                            // Confirmation runs whether or not the capture succeeded. If
                            // renderView is null, the callback is never set up and this is never
                            // reached.
                            handleConfirm(0);
                        }
                    });
        }
    }

    @Override
    protected void setOriginal(boolean original) {
        originalButton.setVisibility(View.VISIBLE);
        // While the original is shown, the handles are hidden so they cannot be dragged against an
        // image without the effect; they come back when the effect view returns.
        if (original) {
            renderView.setShowOriginal(true);
            originalButton.setBackgroundResource(R.drawable.adedit_but_original_pressed);
            ((MuscleAdjustView) overlayView).hideHandles();
        } else {
            renderView.setShowOriginal(false);
            originalButton.setBackgroundResource(R.drawable.adedit_but_original_normal);
            ((MuscleAdjustView) overlayView).showHandles();
        }
    }

    @Override
    protected int getEffectId() {
        return 104;
    }

    @Override
    protected void inflateLayout() {
        RelativeLayout.inflate(getContext(), R.layout.adedit_photo_edit_view_muscle, this);
    }
}
