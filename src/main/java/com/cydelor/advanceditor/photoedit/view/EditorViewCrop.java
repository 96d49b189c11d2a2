/*
 * Lets the user choose a crop box on the current edit image, free or at a fixed ratio, and writes
 * the cropped bitmap back to the engine. A CropImageView is added under the panels and filled with
 * the engine's bitmap by showImage, either at construction when the image is ready or in
 * onPostSetup. The ratio buttons share one click handler that switches the aspect lock, the
 * minimum box size and the highlighted button, and logs the choice. Confirm checks the box against
 * the minimum, crops the image store's bitmap, then resets and updates the engine before calling
 * handleConfirm.
 */
package com.cydelor.advanceditor.photoedit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cydelor.advanceditor.editbase.EditorHost;
import com.cydelor.advanceditor.editbase.event.EventLogger;
import com.cydelor.advanceditor.photoedit.R;
import cropview.CropImageView;
import com.cydelor.editor.util.ImageUtil;

public class EditorViewCrop extends PhotoEditorViewBase implements View.OnClickListener {

    private CropImageView cropImageView = null;

    /**
     * The highlighted ratio button. It starts as the free button, and each ratio click moves the
     * selection to the clicked view.
     */
    private View selectedRatioButton = null;

    // Minimum crop size for the selected ratio
    private int minWidth = 200;
    private int minHeight = 200;

    private boolean isConfirmed = false;

    public EditorViewCrop(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    private void showImage() {
        // Starts in free mode with guidelines set to 2 and the free button highlighted, then asks
        // the parent for a new layout.
        this.cropImageView.setImageBitmap(this.editEngine.getImage().getBitmap());
        this.cropImageView.setGuidelines(2);
        this.cropImageView.setFixedAspectRatio(false);
        this.selectedRatioButton.setSelected(true);
        this.cropImageView.getParent().requestLayout();
    }

    /**
     * The crop view goes in at index 0 above the bottom panel, and the preview is hidden.
     * bindButtons runs after the listeners are set here, so it replaces the ones on cancel and
     * confirm, and those two never reach onClick.
     */
    private void init() {
        RelativeLayout.inflate(getContext(), R.layout.adedit_editor_panel_crop_bottom, this.bottomPanel);
        adjustLayout();
        this.originalButton.setVisibility(View.GONE);
        this.selectedRatioButton = findViewById(R.id.btn_crop_free);
        findViewById(R.id.editor_button_cancel).setOnClickListener(this);
        findViewById(R.id.editor_button_confirm).setOnClickListener(this);
        findViewById(R.id.btn_crop_1_1).setOnClickListener(this);
        findViewById(R.id.btn_crop_4_5).setOnClickListener(this);
        findViewById(R.id.btn_crop_free).setOnClickListener(this);
        findViewById(R.id.btn_crop_3_4).setOnClickListener(this);
        findViewById(R.id.btn_crop_4_3).setOnClickListener(this);
        findViewById(R.id.btn_crop_16_9).setOnClickListener(this);
        findViewById(R.id.btn_crop_9_16).setOnClickListener(this);
        this.cropImageView = new CropImageView(this.context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ABOVE, R.id.editor_panel_bottom);
        addView(this.cropImageView, 0, layoutParams);
        bindButtons();
        this.previewView.setVisibility(View.GONE);
        if (isImageReady()) {
            showImage();
            EventLogger.logEvent(this.context, "editpage_item_action_click", "crop", "free");
        }
    }

    @Override
    public void hidePanels(final Animation.AnimationListener animationListener) {
        post(new Runnable() {
            @Override
            public void run() {
                EditorViewCrop.this.cropImageView.setVisibility(View.GONE);
                EditorViewCrop.this.previewView.setVisibility(View.VISIBLE);
                TranslateAnimation translateAnimation = new TranslateAnimation(0, 0.0f, 0, 0.0f, 0, 0.0f, 0, -EditorViewCrop.this.topPanel.getHeight());
                translateAnimation.setDuration(300L);
                EditorViewCrop.this.topPanel.startAnimation(translateAnimation);
                TranslateAnimation bottomPanelAnimation = new TranslateAnimation(0, 0.0f, 0, 0.0f, 0, 0.0f, 0, EditorViewCrop.this.bottomPanel.getHeight());
                bottomPanelAnimation.setDuration(300L);
                bottomPanelAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });
                EditorViewCrop.this.bottomPanel.startAnimation(bottomPanelAnimation);
                if (animationListener != null) {
                    bottomPanelAnimation.setAnimationListener(animationListener);
                }
            }
        });
    }

    @Override
    protected void bindButtons() {
        findViewById(R.id.editor_button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel passes -1 to handleCancel, with no double-tap check.
                EditorViewCrop.this.handleCancel(-1);
            }
        });
        findViewById(R.id.editor_button_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag blocks repeat taps while cropping. It is cleared again when the box is
                // too small or the crop fails, so the user can resize and retry.
                if (EditorViewCrop.this.isConfirmed) {
                    return;
                }
                EditorViewCrop.this.isConfirmed = true;
                RectF transformRectF = EditorViewCrop.this.cropImageView.getTransformRectF();
                // The box from getTransformRectF must be at least minWidth by minHeight for the
                // current ratio; otherwise a toast is shown and nothing is cropped.
                if (transformRectF.width() < EditorViewCrop.this.minWidth || transformRectF.height() < EditorViewCrop.this.minHeight) {
                    EditorViewCrop.this.isConfirmed = false;
                    Toast.makeText(EditorViewCrop.this.context, EditorViewCrop.this.getResources().getText(R.string.adedit_adv_editor_crop_rect_0), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Crops the image store's bitmap, fetched with getBitmap(false), rather than the
                // displayed engine image. The result becomes the store's bitmap and, after a
                // reset, the engine image.
                Bitmap croppedBitmap = ImageUtil.cropBitmap(EditorViewCrop.this.editEngine.getEngine().getImageStore().getBitmap(false), transformRectF);
                if (croppedBitmap != null) {
                    EditorViewCrop.this.editEngine.getEngine().getImageStore().setBitmap(croppedBitmap);
                    EditorViewCrop.this.editEngine.reset();
                    EditorViewCrop.this.editEngine.updateImage(croppedBitmap);
                    EditorViewCrop.this.handleConfirm(0);
                } else {
                    EditorViewCrop.this.isConfirmed = false;
                }
            }
        });
    }

    @Override
    protected void onPostSetup() {
        // Loads the image into the crop view, shows the bottom panel and hides the preview once
        // setup has finished.
        showImage();
        this.bottomPanel.setVisibility(View.VISIBLE);
        this.previewView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The starting label covers the 9:16 branch, which sets none; views that match no branch
        // log null.
        String ratioLabel = "9:16";
        if (id == R.id.btn_crop_1_1) {
            this.selectedRatioButton.setSelected(false);
            view.setSelected(true);
            this.selectedRatioButton = view;
            this.cropImageView.setFixedAspectRatio(true);
            // 10:10 gives the same 1:1 ratio.
            this.cropImageView.setAspectRatio(10, 10);
            this.minWidth = 200;
            this.minHeight = 200;
            ratioLabel = "1:1";
        } else if (view.getId() == R.id.btn_crop_free) {
            this.selectedRatioButton.setSelected(false);
            view.setSelected(true);
            this.selectedRatioButton = view;
            this.cropImageView.setFixedAspectRatio(false);
            this.minWidth = 200;
            this.minHeight = 200;
            ratioLabel = "free";
        } else if (view.getId() == R.id.btn_crop_3_4) {
            this.selectedRatioButton.setSelected(false);
            view.setSelected(true);
            this.selectedRatioButton = view;
            this.cropImageView.setFixedAspectRatio(true);
            this.cropImageView.setAspectRatio(3, 4);
            this.minWidth = 200;
            this.minHeight = 266;
            ratioLabel = "3:4";
        } else if (view.getId() == R.id.btn_crop_4_3) {
            this.selectedRatioButton.setSelected(false);
            view.setSelected(true);
            this.selectedRatioButton = view;
            this.cropImageView.setFixedAspectRatio(true);
            this.cropImageView.setAspectRatio(4, 3);
            this.minWidth = 266;
            this.minHeight = 200;
            ratioLabel = "4:3";
        } else if (view.getId() == R.id.btn_crop_16_9) {
            this.selectedRatioButton.setSelected(false);
            view.setSelected(true);
            this.selectedRatioButton = view;
            this.cropImageView.setFixedAspectRatio(true);
            this.cropImageView.setAspectRatio(16, 9);
            // The shorter side's minimum is 200, and the longer side's is 200 scaled by the ratio
            // and truncated: 16:9 gives 200 * 16 / 9 = 355, 4:3 gives 266 and 5:4 gives 250.
            this.minWidth = 355;
            this.minHeight = 200;
            ratioLabel = "16:9";
        } else if (view.getId() == R.id.btn_crop_9_16) {
            this.selectedRatioButton.setSelected(false);
            view.setSelected(true);
            this.selectedRatioButton = view;
            this.cropImageView.setFixedAspectRatio(true);
            this.cropImageView.setAspectRatio(9, 16);
            this.minWidth = 200;
            this.minHeight = 355;
        } else if (view.getId() == R.id.btn_crop_4_5) {
            this.selectedRatioButton.setSelected(false);
            view.setSelected(true);
            this.selectedRatioButton = view;
            this.cropImageView.setFixedAspectRatio(true);
            this.cropImageView.setAspectRatio(4, 5);
            this.minWidth = 200;
            this.minHeight = 250;
            ratioLabel = "4:5";
        } else {
            ratioLabel = null;
        }
        EventLogger.logEvent(this.context, "editpage_item_action_click", "crop", ratioLabel);
    }

    public EditorViewCrop(Context context, EditorHost editorHost) {
        super(context, editorHost, 5);
        init();
    }

    @Override
    public void showPanels() {
        // Both panels slide back in over 300 ms. When the bottom animation ends, a further post
        // shows the bottom panel and hides the preview.
        post(new Runnable() {
            @Override
            public void run() {
                TranslateAnimation translateAnimation = new TranslateAnimation(0, 0.0f, 0, 0.0f, 0, -EditorViewCrop.this.topPanel.getHeight(), 0, 0.0f);
                translateAnimation.setDuration(300L);
                EditorViewCrop.this.topPanel.startAnimation(translateAnimation);
                TranslateAnimation bottomPanelAnimation = new TranslateAnimation(0, 0.0f, 0, 0.0f, 0, EditorViewCrop.this.bottomPanel.getHeight(), 0, 0.0f);
                bottomPanelAnimation.setDuration(300L);
                EditorViewCrop.this.bottomPanel.startAnimation(bottomPanelAnimation);
                bottomPanelAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        EditorViewCrop.this.post(new Runnable() {
                            @Override
                            public void run() {
                                EditorViewCrop.this.bottomPanel.setVisibility(View.VISIBLE);
                                EditorViewCrop.this.previewView.setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });
            }
        });
    }
}
