/*
 * Lets the user blur the current edit image with a shaped bokeh or paint the blur by hand, then
 * writes the result back to the edit engine. A SpliteView under the panels holds a copy of the
 * image. Once the image is ready, either at construction or in onPostSetup, initBokeh sets up the
 * brush and renders a default disk blur through ThreadUtil.runWithHandler. The shape list sets
 * currentMode, and the seek bar's value is stored for each mode in strengthValues and rendered
 * again when a drag ends. The undo and redo buttons follow the SpliteView history only while hand
 * painting, and confirm copies the result into the engine and its image store.
 */
package com.cydelor.advanceditor.photoedit.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.advanceditor.editbase.AppConfig;
import com.cydelor.advanceditor.editbase.EditorHost;
import com.cydelor.advanceditor.editbase.util.ThreadUtil;
import com.cydelor.advanceditor.photoedit.R;
import com.cydelor.advanceditor.photoedit.adapter.BokenAdapter;
import com.cydelor.advanceditor.photoedit.course.BokenCourseActivity;
import com.cydelor.common.utils.DensityUtil;
import com.cydelor.facesegment.FaceSegmentView;
import com.cydelor.facesegment.SpliteView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EditorViewBoken extends PhotoEditorViewBase implements BokenAdapter.OnItemClickListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    private BokenAdapter adapter;

    private RecyclerView recyclerView;
    private SpliteView spliteView;

    private RelativeLayout baButtonLayout;
    private ImageView revertButton;
    private ImageView processButton;

    /**
     * Index of the chosen list item: 0 to 3 are the disk, triangle, hexagonal and heart shapes,
     * and 4 is hand painting. It also indexes strengthValues. Item 5 never becomes the mode.
     */
    private int currentMode = 0;

    /**
     * Set by prepareEdit, after which the confirm button ignores further taps; nothing here clears
     * it.
     */
    private boolean isConfirmed = false;
    /**
     * Main-looper handler given to ThreadUtil.runWithHandler and used to post the tutorial check
     * back to the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    // Strength per bokeh mode: disk, triangle, hexagonal, heart, daub brush
    private List<Integer> strengthValues = new ArrayList(Arrays.asList(70, 70, 70, 70, 50));

    /**
     * The SpliteView gets a mutable ARGB_8888 copy, so its edits leave the engine image alone
     * until prepareEdit. The normal preview is hidden only when the copy succeeded.
     */
    private void loadImage() {
        Bitmap copy = this.editEngine.getImage().getBitmap().copy(Bitmap.Config.ARGB_8888, true);
        if (copy == null || copy.isRecycled()) {
            return;
        }
        this.spliteView.setImage(copy);
        this.previewView.setVisibility(View.GONE);
    }

    /**
     * isAuto is true when initBokeh opens the tutorial on first show, and false when list item 5
     * opens it.
     */
    private void openCourse(boolean isAuto) {
        Intent intent = new Intent(this.context, BokenCourseActivity.class);
        intent.putExtra("isAuto", isAuto);
        this.context.startActivity(intent);
    }

    /**
     * Creates the SpliteView at index 0 so it sits under the panels, filling the space above the
     * bottom panel. The image may not be ready yet; onPostSetup repeats
     * loadImage and initBokeh.
     */
    private void initSpliteView() {
        SpliteView spliteView = new SpliteView(this.context);
        this.spliteView = spliteView;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ABOVE, R.id.editor_panel_bottom);
        addView(spliteView, 0, layoutParams);
        if (isImageReady()) {
            loadImage();
            initBokeh();
        }
    }

    private void initBokeh() {
        if (this.handler != null) {
            this.spliteView.setOptionMode(false);
            this.spliteView.setMaskMode(false);
            // Starting width is 130dp * 18 / 100, about 23.4dp. This equals what onProgressChanged
            // computes for the painting mode's default progress of 50: 50 * 160 / 100 + 50 = 130.
            float density = getResources().getDisplayMetrics().density * 130.0f;
            this.spliteView.setPaintWidth((density * 18.0f) / 100.0f);
            this.spliteView.setPaintColor(Color.parseColor("#60FFFFFF"));
            this.spliteView.setAnimColor(Color.parseColor("#994BA2FF"));
            // Painting stays off until list item 4 is chosen.
            this.spliteView.setDaubEnable(false);
            ThreadUtil.runWithHandler((Activity) this.context, new Runnable() {
                @Override
                public void run() {
                    EditorViewBoken.this.spliteView.initSegment();
                    // Segments the image, then renders a disk blur at toBokehLevel(70) = 7, which
                    // matches the seek bar's starting value of 70.
                    EditorViewBoken.this.spliteView.applyBokeh(EditorViewBoken.toBokehLevel(70), FaceSegmentView.BokehType.DISK);
                    EditorViewBoken.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // When the firstshowcourse flag is set, the tutorial opens 300 ms
                            // after the first render.
                            if (AppConfig.getInstance().getBoolean("firstshowcourse")) {
                                EditorViewBoken.this.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        EditorViewBoken.this.openCourse(true);
                                    }
                                }, 300L);
                            }
                        }
                    });
                }
            }, this.handler);
            // Refreshes undo and redo after each stroke, but only in painting mode; in shape modes
            // setDaubMode keeps both buttons disabled.
            this.spliteView.setActionUpListener(new FaceSegmentView.OnActionUpListener() {
                @Override
                public void onActionUp() {
                    if (EditorViewBoken.this.currentMode == 4) {
                        EditorViewBoken.this.updateHistoryButtons();
                    }
                }
            });
        }
    }

    /**
     * Step 1 is checked for undo and step 2 for redo, the same codes onClick checks before calling
     * undo and redo.
     */
    private void updateHistoryButtons() {
        if (this.revertButton != null) {
            this.revertButton.setEnabled(this.spliteView.isStepAvailable(1));
        }
        if (this.processButton != null) {
            this.processButton.setEnabled(this.spliteView.isStepAvailable(2));
        }
    }

    /**
     * Painting and the brush preview are switched off before the shape renders, so leaving mode 4
     * leaves no active brush. strength is the 0 to 100 value saved for that shape, converted by
     * toBokehLevel.
     */
    private void applyBokehAsync(final FaceSegmentView.BokehType bokehType, final int strength) {
        ThreadUtil.runWithHandler((Activity) this.context, new Runnable() {
            @Override
            public void run() {
                EditorViewBoken.this.spliteView.setDaubEnable(false);
                EditorViewBoken.this.spliteView.showPaintPreview(false);
                EditorViewBoken.this.spliteView.applyBokeh(EditorViewBoken.toBokehLevel(strength), bokehType);
            }
        }, this.handler);
    }

    private void initViews() {
        // The bottom panel layout must be inflated first: the buttons, seek bar and list below are
        // looked up inside it, and initSpliteView's ABOVE rule refers to editor_panel_bottom.
        RelativeLayout.inflate(this.context, R.layout.adedit_editor_panel_boken_bottom, this.bottomPanel);
        this.processButton = (ImageView) findViewById(R.id.iv_process);
        this.processButton.setOnClickListener(this);
        this.revertButton = (ImageView) findViewById(R.id.iv_revert);
        this.revertButton.setOnClickListener(this);
        this.processButton.setEnabled(false);
        this.revertButton.setEnabled(false);
        initSpliteView();
        bindButtons();
        adjustLayout();
        this.baButtonLayout = (RelativeLayout) findViewById(R.id.editor_button_ba);
        // The bar starts at 70, the disk shape's stored strength.
        this.filterSeekBar.setProgress(70);
        this.filterSeekBar.setOnSeekBarChangeListener(this);
        this.recyclerView = (RecyclerView) findViewById(R.id.boken_recyclerview);
        this.adapter = new BokenAdapter(this.context);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.context, RecyclerView.HORIZONTAL, false));
        this.recyclerView.setAdapter(this.adapter);
        this.adapter.setOnItemClickListener(this);
    }

    // Maps a 0-100 strength to a bokeh level in 0..9.
    private static int toBokehLevel(int strength) {
        // Example: 70 gives 0.7 * 10 = 7, and 95 gives 9.5, truncated to 9. 100 gives 10, which is
        // clamped to 9, and negative input clamps to 0.
        int level = (int) ((strength / 100.0d) * 10.0d);
        if (level > 9) {
            level = 9;
        }
        return level < 0 ? 0 : level;
    }

    private void setDaubMode(boolean enabled) {
        TextView textView = (TextView) findViewById(R.id.tv_size);
        // Painting mode shows the size label and pulls the seek bar in to a 4dp left margin, then
        // enables undo and redo from the SpliteView history. Shape modes restore the 20dp margin
        // and disable both buttons.
        if (enabled) {
            textView.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.filterSeekBar.getLayoutParams();
            layoutParams.leftMargin = DensityUtil.dp2px(this.context, 4.0f);
            this.filterSeekBar.setLayoutParams(layoutParams);
            updateHistoryButtons();
            return;
        }
        textView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.filterSeekBar.getLayoutParams();
        layoutParams.leftMargin = DensityUtil.dp2px(this.context, 20.0f);
        this.filterSeekBar.setLayoutParams(layoutParams);
        this.revertButton.setEnabled(false);
        this.processButton.setEnabled(false);
    }

    public EditorViewBoken(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews();
    }

    public EditorViewBoken(Context context, EditorHost editorHost) {
        super(context, editorHost, 48);
        initViews();
    }

    @Override
    public void hidePanels(final Animation.AnimationListener animationListener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (EditorViewBoken.this.baButtonLayout != null) {
                    EditorViewBoken.this.baButtonLayout.setVisibility(View.GONE);
                }
                if (EditorViewBoken.this.filterSeekLayout != null) {
                    EditorViewBoken.this.filterSeekLayout.setVisibility(View.GONE);
                }
                TranslateAnimation translateAnimation = new TranslateAnimation(0, 0.0f, 0, 0.0f, 0, 0.0f, 0, -EditorViewBoken.this.topPanel.getHeight());
                translateAnimation.setDuration(300L);
                EditorViewBoken.this.topPanel.startAnimation(translateAnimation);
                TranslateAnimation bottomPanelAnimation = new TranslateAnimation(0, 0.0f, 0, 0.0f, 0, 0.0f, 0, EditorViewBoken.this.bottomPanel.getHeight());
                bottomPanelAnimation.setDuration(300L);
                EditorViewBoken.this.bottomPanel.startAnimation(bottomPanelAnimation);
                EditorViewBoken.this.displayView.resetDisplayOffset();
                AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                alphaAnimation.setDuration(300L);
                EditorViewBoken.this.overlayPanel.startAnimation(alphaAnimation);
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (EditorViewBoken.this.spliteView != null) {
                            EditorViewBoken.this.spliteView.setVisibility(View.GONE);
                        }
                        if (EditorViewBoken.this.previewView != null) {
                            EditorViewBoken.this.previewView.setVisibility(View.VISIBLE);
                        }
                        if (animationListener != null) {
                            animationListener.onAnimationEnd(animation);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        if (animationListener != null) {
                            animationListener.onAnimationRepeat(animation);
                        }
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                        if (animationListener != null) {
                            animationListener.onAnimationStart(animation);
                        }
                    }
                });
                // setAnimationListener keeps only the last listener, so a caller's listener is
                // notified from the one set above.
            }
        });
    }

    @Override
    protected void inflateLayout() {
        RelativeLayout.inflate(getContext(), R.layout.adedit_boken_layout, this);
    }

    @Override
    public void onShow() {
        if (this.spliteView != null) {
            // The SpliteView is refreshed before the base class shows the editor.
            this.spliteView.refresh();
        }
        super.onShow();
    }

    @Override
    protected void onPostSetup() {
        // Repeats the image load and bokeh setup that initSpliteView skips when the image is not
        // ready at construction.
        super.onPostSetup();
        loadImage();
        initBokeh();
    }

    @Override
    public void onItemClick(int position) {
        Log.d("EditorViewPortrait", "onItemClick: " + position);
        switch (position) {
            case 0:
                if (this.currentMode != 0 && this.handler != null) {
                    this.currentMode = 0;
                    setDaubMode(false);
                    applyBokehAsync(FaceSegmentView.BokehType.DISK, this.strengthValues.get(0).intValue());
                }
                break;
            case 1:
                if (this.currentMode != 1 && this.handler != null) {
                    this.currentMode = 1;
                    setDaubMode(false);
                    applyBokehAsync(FaceSegmentView.BokehType.TRIANGLE, this.strengthValues.get(1).intValue());
                }
                break;
            case 2:
                if (this.currentMode != 2 && this.handler != null) {
                    this.currentMode = 2;
                    setDaubMode(false);
                    applyBokehAsync(FaceSegmentView.BokehType.HEXAGONAL, this.strengthValues.get(2).intValue());
                }
                break;
            case 3:
                if (this.currentMode != 3 && this.handler != null) {
                    this.currentMode = 3;
                    setDaubMode(false);
                    applyBokehAsync(FaceSegmentView.BokehType.HEART, this.strengthValues.get(3).intValue());
                }
                break;
            case 4:
                if (this.currentMode != 4 && this.handler != null) {
                    this.currentMode = 4;
                    setDaubMode(true);
                    this.spliteView.setDaubEnable(true);
                    this.spliteView.showMask(true, true);
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EditorViewBoken.this.spliteView.showMask(false, true);
                            EditorViewBoken.this.spliteView.showPaintPreview(false);
                        }
                    }, 1000L);
                }
                break;
            case 5:
                if (!isDoubleClick()) {
                    openCourse(false);
                }
                break;
        }
        // Runs for every item, so the bar shows the value stored for currentMode; for example, the
        // first switch to item 4 sets it to 50. When the value changes, onProgressChanged fires
        // with fromUser false.
        this.filterSeekBar.setProgress(this.strengthValues.get(this.currentMode).intValue());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean z) {
        if (this.currentMode == 4) {
            // In painting mode, progress sets the brush width: 0 gives 50dp * 0.18 = 9dp and 100
            // gives 210dp * 0.18 = 37.8dp. The preview shows the size while dragging.
            float brushSize = ((i * 160.0f / 100.0f) + 50.0f) * getResources().getDisplayMetrics().density;
            this.spliteView.setPaintWidth((brushSize * 18.0f) / 100.0f);
            this.spliteView.showPaintPreview(true);
        } else if (z) {
            this.barText.clearAnimation();
            this.barText.setVisibility(View.VISIBLE);
            this.barText.setText(i + "%");
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
        // Progress and mode are captured now because the render job may run after currentMode has
        // changed.
        final int progress = seekBar.getProgress();
        final int mode = this.currentMode;
        // Mode 4 stores the brush size and hides the preview; shape modes store the strength and
        // schedule the label to hide.
        if (this.currentMode == 4) {
            this.strengthValues.set(4, Integer.valueOf(progress));
            this.spliteView.showPaintPreview(false);
        } else {
            this.strengthValues.set(this.currentMode, Integer.valueOf(progress));
            scheduleHideLabel();
        }
        if (this.spliteView != null) {
            ThreadUtil.runWithHandler((Activity) this.context, new Runnable() {
                @Override
                public void run() {
                    // The mode captured when the drag ended selects the shape; its strength was
                    // saved above and the effect is re-rendered at the matching level, unless
                    // another shape was chosen since (that choice renders itself).
                    if (mode != EditorViewBoken.this.currentMode) {
                        return;
                    }
                    // Mode 4 matches none of these branches, so resizing the brush never renders
                    // the blur again. Example: heart at progress 45 renders at level 4.
                    if (mode != 0) {
                        if (mode != 1) {
                            if (mode != 2) {
                                if (mode == 3) {
                                    EditorViewBoken.this.spliteView.applyBokeh(EditorViewBoken.toBokehLevel(progress), FaceSegmentView.BokehType.HEART);
                                    return;
                                }
                                return;
                            }
                            EditorViewBoken.this.spliteView.applyBokeh(EditorViewBoken.toBokehLevel(progress), FaceSegmentView.BokehType.HEXAGONAL);
                            return;
                        }
                        EditorViewBoken.this.spliteView.applyBokeh(EditorViewBoken.toBokehLevel(progress), FaceSegmentView.BokehType.TRIANGLE);
                        return;
                    }
                    EditorViewBoken.this.spliteView.applyBokeh(EditorViewBoken.toBokehLevel(progress), FaceSegmentView.BokehType.DISK);
                }
            }, this.handler);
        }
    }

    @Override
    protected void setOriginal(boolean original) {
        // While original is true the SpliteView shows the unprocessed image, and the button
        // background shows the pressed state.
        this.originalButton.setVisibility(View.VISIBLE);
        if (original) {
            this.spliteView.showOriginal(true);
            this.originalButton.setBackgroundResource(R.drawable.adedit_but_original_pressed);
            return;
        }
        this.spliteView.showOriginal(false);
        this.originalButton.setBackgroundResource(R.drawable.adedit_but_original_normal);
    }

    @Override
    public void showPanels() {
        // After 100 ms the panels slide back in from their hidden offsets, and the display shifts
        // by the top panel height minus the bottom panel height. The panels become visible when
        // the fade starts; the before/after button and the seek bar appear when it ends.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                TranslateAnimation translateAnimation = new TranslateAnimation(0, 0.0f, 0, 0.0f, 0, -EditorViewBoken.this.topPanel.getHeight(), 0, 0.0f);
                translateAnimation.setDuration(300L);
                EditorViewBoken.this.topPanel.startAnimation(translateAnimation);
                TranslateAnimation bottomPanelAnimation = new TranslateAnimation(0, 0.0f, 0, 0.0f, 0, EditorViewBoken.this.bottomPanel.getHeight(), 0, 0.0f);
                bottomPanelAnimation.setDuration(300L);
                EditorViewBoken.this.bottomPanel.startAnimation(bottomPanelAnimation);
                EditorViewBoken.this.displayView.offsetDisplay(0, EditorViewBoken.this.topPanel.getHeight() - EditorViewBoken.this.bottomPanel.getHeight());
                AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                alphaAnimation.setDuration(300L);
                EditorViewBoken.this.overlayPanel.startAnimation(alphaAnimation);
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (EditorViewBoken.this.baButtonLayout != null) {
                            EditorViewBoken.this.baButtonLayout.setVisibility(View.VISIBLE);
                        }
                        if (EditorViewBoken.this.filterSeekLayout != null) {
                            EditorViewBoken.this.filterSeekLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                        if (EditorViewBoken.this.topPanel != null) {
                            EditorViewBoken.this.topPanel.setVisibility(View.VISIBLE);
                        }
                        if (EditorViewBoken.this.bottomPanel != null) {
                            EditorViewBoken.this.bottomPanel.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }, 100L);
    }

    @Override
    protected void bindButtons() {
        findViewById(R.id.editor_button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Double taps on cancel are ignored, and a single tap passes -1 to handleCancel.
                if (EditorViewBoken.this.isDoubleClick()) {
                    return;
                }
                EditorViewBoken.this.handleCancel(-1);
            }
        });
        findViewById(R.id.editor_button_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirm acts once, because prepareEdit sets isConfirmed.
                if (!EditorViewBoken.this.isConfirmed) {
                    EditorViewBoken.this.prepareEdit();
                }
            }
        });
    }

    @Override
    public void prepareEdit() {
        // The flag is set before the copy, so a tap during the work is ignored. If the result copy
        // fails, the image stays unchanged but handleConfirm(0) still runs.
        this.isConfirmed = true;
        Bitmap copy = this.spliteView.getResultBitmap().copy(Bitmap.Config.ARGB_8888, true);
        if (copy != null && !copy.isRecycled()) {
            this.editEngine.updateImage(copy);
            // Writes the engine's updated bitmap into the image store as well, keeping the two in
            // step.
            this.editEngine.getEngine().getImageStore().setBitmap(this.editEngine.getImage().getBitmap());
        }
        handleConfirm(0);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.iv_revert) {
            // Undo and redo act only when the SpliteView reports the step available, and both
            // buttons are refreshed after each one.
            if (this.spliteView.isStepAvailable(1)) {
                this.spliteView.undo();
                updateHistoryButtons();
                return;
            }
            return;
        }
        if (id == R.id.iv_process && this.spliteView.isStepAvailable(2)) {
            this.spliteView.redo();
            updateHistoryButtons();
        }
    }
}
