/*
 * Runs the panel that stretches a horizontal band of the picture. The overlay view sets the band's
 * top and bottom ratios, and the centred seek bar sets how far that band is stretched. Each band
 * is kept in the params as a float array of top, bottom and scale, and the last array is the one
 * being edited. Moving the handles starts a new entry with scale 0, and moving the slider rewrites
 * the last entry's scale and re-renders. On confirm, applyEffect captures the rendered frame into
 * a new bitmap and passes it to the engine before handleConfirm runs.
 */
package com.cydelor.advanceditor.photoedit.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.cydelor.advanceditor.editbase.AppConfig;
import com.cydelor.advanceditor.editbase.EditorHost;
import com.cydelor.advanceditor.photoedit.R;
import com.cydelor.advanceditor.photoedit.body.adjustview.CenterSeekBar;
import com.cydelor.advanceditor.photoedit.body.adjustview.TallerAdjustView;
import com.cydelor.advanceditor.photoedit.course.TallerCourseActivity;
import com.cydelor.render.callback.FrameSizeCallback;
import com.cydelor.render.callback.RenderCallback;
import com.cydelor.render.constant.ScaleType;
import com.cydelor.render.param.TallerParam;

public class EditorViewTaller extends EditorViewBodyBase implements CenterSeekBar.OnCenterSeekBarChangeListener, View.OnClickListener {
    private TallerParam params;
    private CenterSeekBar seekBar;
    /**
     * Set by the slider and cleared by onRatioChanged. While it is false, moving the handles
     * replaces the last entry because that band was never stretched. While it is true, the
     * stretched entry is kept and a new one is appended.
     */
    private boolean adjusting = false;
    private Bitmap sourceBitmap;
    /**
     * These start as the source bitmap's size and then follow the render frame size from the
     * callback, so applyEffect captures at the size of the stretched output.
     */
    private int bitmapWidth;
    private int bitmapHeight;

    public EditorViewTaller(Context context, EditorHost host) {
        super(context, host, 45);
        initViews();
    }

    public EditorViewTaller(Context context, AttributeSet set) {
        super(context, set);
        initViews();
    }

    private void setupEditor() {
        sourceBitmap = photoEditor.getImage().getBitmap();
        bitmapWidth = sourceBitmap.getWidth();
        bitmapHeight = sourceBitmap.getHeight();
        renderView.setImage(sourceBitmap);
        // The overlay needs the width-to-height ratio to place its handles, so a 1200x800 bitmap
        // gives 1.5.
        float ratio = 1.0F * sourceBitmap.getWidth() / sourceBitmap.getHeight();
        ((TallerAdjustView) overlayView).setBmpRatio(ratio);
        // A stretch changes the frame height, so the stored size and the overlay's ratio are
        // refreshed each time the renderer reports a new frame size.
        renderView.setFrameSizeCallback(new FrameSizeCallback() {
            @Override
            public void onFrameSizeChanged(int width, int height) {
                bitmapWidth = width;
                bitmapHeight = height;
                ((TallerAdjustView) overlayView).setBmpRatio(1.0F * width / height);
                // The post queues this work on the view's message queue, so the overlay's scale is
                // restored from the last entry after the size change has been handled.
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (!params.getAdjustments().isEmpty()) {
                            int size = params.getAdjustments().size();
                            // Index 2 of an entry holds its stretch scale.
                            float[] prev = (float[]) params.getAdjustments().get(size - 1);
                            ((TallerAdjustView) overlayView).setTallerScale(prev[2]);
                        }
                    }
                });
            }
        });
        ((TallerAdjustView) overlayView).setOnTallerAdjustListener(new TallerAdjustView.TallerAdjustListener() {
            @Override
            public void onHandleTouched() {
                // The slider stays disabled while a handle is held, and onRatioChanged turns it
                // back on.
                seekBar.setEnabled(false);
            }

            @Override
            public void onRatioChanged(float topRatio, float bottomRatio) {
                if (!adjusting) {
                    if (!params.getAdjustments().isEmpty()) {
                        params.getAdjustments().remove(params.getAdjustments().size() - 1);
                    }
                }

                appendRatio(topRatio, bottomRatio);
                adjusting = false;
                seekBar.setEnabled(true);
                // The new entry starts at scale 0, so the slider is moved back to its centre to
                // match.
                if (seekBar.getProgress() != 50.0F) {
                    seekBar.setProgress(50);
                }

            }
        });
        seekBar.setOnSeekBarChangeListener(this);
    }


    private void openCourse(boolean isAuto) {
        Intent intent = new Intent(context, TallerCourseActivity.class);
        // The course activity reads this flag to tell an automatic first-run opening from a tap on
        // the guide icon.
        intent.putExtra("isAuto", isAuto);
        context.startActivity(intent);
    }

    private void appendAdjustment(float top, float bottom, float scale) {
        // Each entry is laid out as {top ratio, bottom ratio, scale}.
        params.getAdjustments().add(new float[]{top, bottom, scale});
    }


    @Override
    protected void bindButtons() {
        findViewById(R.id.editor_button_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A rapid second tap is ignored, so cancel or confirm runs only once.
                if (!isDoubleClick()) {
                    handleCancel(-1);
                }
            }
        });
        findViewById(R.id.editor_button_confirm).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isDoubleClick()) {
                    prepareEdit();
                }
            }
        });
    }

    @Override
    protected void onPostSetup() {
        setupEditor();
        bottomPanel.setVisibility(View.VISIBLE);
        displayView.setVisibility(View.GONE);
        overlayView.setVisibility(View.VISIBLE);
    }

    @Override
    protected int getEffectId() {
        return 105;
    }


    @Override
    protected View createOverlayView() {
        return new TallerAdjustView(context);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onProgressChanged(int progress, boolean fromUser) {
        if (fromUser) {
            // When isEditReady() is true, user moves are dropped, and onStopTrackingTouch shows
            // the limit toast in the same case.
            if (isEditReady()) {
                return;
            }

            // the seek bar is centered at 50; map it to a scale of -0.3..0.3
            int realProgress = progress - 50;
            // For example, progress 80 gives realProgress 30 and scale 30 * 0.3 / 50 = 0.18, and
            // the label shows "30%".
            float scale = realProgress * 0.3F / 50;
            float topRatio = ((TallerAdjustView) overlayView).getTopRatio();
            float bottomRatio = ((TallerAdjustView) overlayView).getBottomRatio();
            updateLastAdjustment(topRatio, bottomRatio, scale);
            barText.setVisibility(View.VISIBLE);
            barText.setText(realProgress + "%");
            barText.clearAnimation();
            // This marks the last entry as stretched, so the next handle move keeps it rather than
            // replacing it.
            adjusting = true;
            refreshRender();
        }

    }

    @Override
    protected void applyEffect() {
        // The bitmap uses the last reported frame size, not the source size, so a stretched
        // picture is captured whole.
        Bitmap result = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        if (result != null) {
            renderView.captureFrame(result, new RenderCallback() {
                @Override
                public void onResult(boolean success) {
                    if (success && photoEditor != null && result != null) {
                        photoEditor.setResultBitmap(result);
                        // The engine's current bitmap is also written to the host's source image,
                        // so later panels start from the stretched result.
                        photoEditor.getHost().getSourceImage().setBitmap(photoEditor.getImage().getBitmap());
                        photoEditor.notifyEdited();
                    }

                    // handleConfirm runs whether or not the capture succeeded, so the panel closes
                    // either way.
                    handleConfirm(0);
                }
            });
        }
    }


    @Override
    protected void onRenderPrepared() {
        displayView.setVisibility(View.GONE);
        overlayView.setVisibility(View.VISIBLE);
        // The overlay and slider are enabled only after rendering is prepared, so no adjustment
        // can be made before the renderer is ready.
        overlayView.setEnabled(true);
        seekBar.setEnabled(true);
    }

    @Override
    public void onStartTrackingTouch(CenterSeekBar seekBar) {
        scheduleHideLabel();
        // The overlay is locked while the slider is dragged, so a band cannot move mid-stretch,
        // and onStopTrackingTouch unlocks it.
        overlayView.setEnabled(false);
        incrementActionCount();
    }

    @Override
    public void onStopTrackingTouch(CenterSeekBar seekBar) {
        overlayView.setEnabled(true);
        if (isEditReady()) {
            showLimitToast();
        }

    }


    @Override
    protected void onInitAfterLayout() {
        RelativeLayout.inflate(getContext(), R.layout.adedit_editor_panel_taller_bottom, bottomPanel);
    }

    private void initViews() {
        params = (TallerParam) getParams();
        seekBar = (CenterSeekBar) findViewById(R.id.editor_seekbar);
        // The slider starts disabled and is enabled by onRenderPrepared or by a finished handle
        // move.
        seekBar.setEnabled(false);
        findViewById(R.id.iv_taller_guide).setOnClickListener(this);
        adjustLayout();
        bindButtons();
        // When a result already exists, the editor is wired up here. Otherwise onPostSetup does it
        // after the display is redrawn.
        if (hasEditResult()) {
            setupEditor();
        }

        if (AppConfig.getInstance().isFirstTime("firstshowcourse")) {
            // On the first run the course opens automatically, 300 ms after the panel is built.
            this.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openCourse(true);
                }
            }, 300L);
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_taller_guide) {
            openCourse(false);
        }

    }

    @Override
    public boolean isEngineActive() {
        // Any non-default stretch keeps the engine active, whatever the base class decides.
        return !params.isDefault() ? true : super.isEngineActive();
    }

    @Override
    protected ScaleType getScaleTye() {
        return ScaleType.CENTER;
    }

    @Override
    protected boolean hasTouchRegion() {
        return false;
    }

    @Override
    protected boolean hasZoomRegion() {
        return false;
    }

    public void updateLastAdjustment(float topRatio, float bottomRatio, float value) {
        // On an empty list, a first entry is appended and then overwritten below with the same
        // values.
        if (params.getAdjustments() == null || params.getAdjustments().isEmpty()) {
            appendAdjustment(topRatio, bottomRatio, value);
        }

        ((float[]) params.getAdjustments().get(params.getAdjustments().size() - 1))[0] = topRatio;
        ((float[]) params.getAdjustments().get(params.getAdjustments().size() - 1))[1] = bottomRatio;
        ((float[]) params.getAdjustments().get(params.getAdjustments().size() - 1))[2] = value;
    }

    public void appendRatio(float topRatio, float bottomRatio) {
        // A new band always starts unstretched, at scale 0.
        appendAdjustment(topRatio, bottomRatio, 0.0F);
    }

    @Override
    protected void setOriginal(boolean original) {
        originalButton.setVisibility(View.VISIBLE);
        // While the original is shown, the band handles are hidden, since they would not match the
        // unstretched picture.
        if (original) {
            renderView.showOriginal(true);
            originalButton.setBackgroundResource(R.drawable.adedit_but_original_pressed);
            ((TallerAdjustView) overlayView).hideAdjustArea();
        } else {
            renderView.showOriginal(false);
            originalButton.setBackgroundResource(R.drawable.adedit_but_original_normal);
            ((TallerAdjustView) overlayView).showAdjustArea();
        }

    }
}
