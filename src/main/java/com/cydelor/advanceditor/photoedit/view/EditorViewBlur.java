/*
 * A blur editing panel. It stacks an EditRenderView and a BlurMaskViewNew above the bottom panel
 * and feeds the render view the current edit image. It registers a blur-alpha-mix effect whose
 * parameter object carries the mask bitmap. Mask edits from the mask view are written into that
 * parameter, and each one requests a new frame. Tab clicks choose off, radial or linear blur. On
 * confirm, if blur is active, the rendered output is read back into a new bitmap and stored in the
 * photo editor and its preview cache before confirm is handled. setupBlurMask must run before the
 * effect parameter or sourceBitmap are used; it is called from initViews when an edit result
 * exists and from onPostSetup.
 */
package com.cydelor.advanceditor.photoedit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydelor.advanceditor.editbase.EditorHost;
import com.cydelor.advanceditor.editbase.event.EventLogger;
import com.cydelor.common.util.BitmapUtil;
import com.cydelor.advanceditor.photoedit.R;
import com.cydelor.advanceditor.photoedit.blur.BlurMaskViewNew;
import com.cydelor.render.callback.RenderCallback;
import com.cydelor.render.param.ParamBlurAlphaMix;
import com.cydelor.render.view.EditRenderView;

public class EditorViewBlur extends PhotoEditorViewBase implements View.OnClickListener {
    private TextView offTextView;
    private TextView radialTextView;
    private TextView linearTextView;
    private BlurMaskViewNew blurMaskView;
    private EditRenderView renderView;
    /**
     * Handle returned by addEffect, used to fetch the effect's parameter object and to push
     * parameter changes; it stays 0 until setupBlurMask runs.
     */
    private int blurParamId = 0;
    /**
     * Parameter object of the blur effect. Its fields are changed in place and then sent to the
     * render view with updateParam; it stays null until setupBlurMask.
     */
    private ParamBlurAlphaMix blurParam;
    /**
     * Edit image captured in setupBlurMask; its width and height size both the mask and the output
     * bitmap in prepareEdit.
     */
    private Bitmap sourceBitmap;

    public EditorViewBlur(Context context, EditorHost host) {
        super(context, host, 42);
        this.initViews();
    }

    public EditorViewBlur(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initViews();
    }

    @Override
    public boolean isEngineActive() {
        // Blur counts as pending work only while the mask view reports blur enabled; otherwise the
        // base class decides, so confirming with blur off and no other change skips the render
        // readback.
        boolean active = (blurMaskView != null) && blurMaskView.isBlurEnabled();
        return active || super.isEngineActive();
    }

    @Override
    protected void inflateLayout() {
        super.inflateLayout();
    }

    /**
     * Both views start GONE and are inserted at child indices 0 and 1, so the render view sits
     * beneath the mask view, which takes the touches. Both fill the space above the bottom panel
     * and are revealed by showPanels or onPostSetup.
     */
    private void initRenderViews() {
        renderView = new EditRenderView(context);
        renderView.setDebugMode(true);

        RelativeLayout.LayoutParams viewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        viewLayoutParams.addRule(RelativeLayout.ABOVE, R.id.editor_panel_bottom);
        renderView.setVisibility(View.GONE);
        this.addView(renderView, 0, viewLayoutParams);

        blurMaskView = new BlurMaskViewNew(context);
        RelativeLayout.LayoutParams maskLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        maskLayoutParams.addRule(RelativeLayout.ABOVE, R.id.editor_panel_bottom);
        blurMaskView.setVisibility(View.GONE);
        this.addView(blurMaskView, 1, maskLayoutParams);
    }

    private void reportBlurClick(String type) {
        EventLogger.logEvent(context, "editpage_item_action_click",
                "blur", type);
    }

    private void refreshRender() {
        if (renderView != null) {
            renderView.requestRender();
        }
    }

    /**
     * Needs renderView to exist and the photo editor to hold an edit image. Sizing the mask view
     * to the bitmap's pixel size lets the masks it produces line up with the image the render view
     * draws.
     */
    private void setupBlurMask() {
        sourceBitmap = photoEditor.getEditImage().getBitmap();
        renderView.setImage(sourceBitmap);

        blurParamId = renderView.addEffect(136, 0);
        blurParam = (ParamBlurAlphaMix) renderView.getParam(blurParamId);

        blurMaskView.setBitmapSize(sourceBitmap.getWidth(), sourceBitmap.getHeight());
        blurMaskView.setOnTouchUpListener(new BlurMaskViewNew.OnTouchUpListener() {
            @Override
            public void onTouchUp() {
                // onShow nulls renderView, so callbacks that arrive after that point are dropped
                // here.
                if (renderView == null) {
                    return;
                }

                // On touch up the current mask bitmap is kept and a frame is requested so the
                // latest mask is shown.
                refreshRender();
            }

            @Override
            public void onMaskChanged(Bitmap bitmap) {
                if (renderView == null) {
                    return;
                }

                // With blur turned off, the mask is cleared to null, and applyMaskBitmap recycles
                // the previous one. While blur is on, a null or recycled bitmap is ignored, so the
                // last good mask stays in use.
                if (!blurMaskView.isBlurEnabled()) {
                    applyMaskBitmap(null, true);
                } else if (bitmap != null && !bitmap.isRecycled()) {
                    applyMaskBitmap(bitmap, true);
                }
            }
        });
    }

    /**
     * When id matches one of the three tabs, exactly that tab is selected; any other id clears all
     * three.
     */
    private void updateTabSelection(int id) {
        offTextView.setSelected(id == R.id.tv_blur_off);
        radialTextView.setSelected(id == R.id.tv_blur_radial);
        linearTextView.setSelected(id == R.id.tv_blur_linear);
    }

    private void applyBlurParam() {
        if (renderView != null) {
            renderView.updateParam(blurParamId);
        }
    }

    /**
     * The previous mask is recycled before the new one is stored, so the caller hands ownership of
     * bitmap to blurParam. Nothing happens until setupBlurMask has set blurParam.
     */
    private void applyMaskBitmap(Bitmap bitmap, boolean isEffective) {
        if (blurParam != null) {
            BitmapUtil.recycle(blurParam.maskBitmap);

            blurParam.maskBitmap = bitmap;
            blurParam.maskEnabled = isEffective;

            applyBlurParam();
            refreshRender();
        }
    }

    /**
     * The bottom panel layout is inflated first so that bindButtons and the tab lookups can find
     * their views. initRenderViews must run before setupBlurMask, which dereferences renderView
     * and blurMaskView.
     */
    private void initViews() {
        RelativeLayout.inflate(getContext(), R.layout.adedit_editor_panel_blur_bottom, bottomPanel);

        // initialize children
        this.adjustLayout();
        this.bindButtons();
        this.initRenderViews();

        if (hasEditResult()) {
            setupBlurMask();
        }

        displayView.setEnableScaled(false);

        offTextView = findViewById(R.id.tv_blur_off);
        radialTextView = findViewById(R.id.tv_blur_radial);
        linearTextView = findViewById(R.id.tv_blur_linear);

        offTextView.setOnClickListener(this);
        radialTextView.setOnClickListener(this);
        linearTextView.setOnClickListener(this);

        // Only the tab highlight is set here; the mask view's blur type is not touched until a tab
        // is clicked.
        updateTabSelection(R.id.tv_blur_off);
    }

    @Override
    public void onShow() {
        super.onShow();

        // The renderer is destroyed and the reference dropped. After this, refreshRender and
        // applyBlurParam do nothing and the mask callbacks return early.
        if (renderView != null) {
            renderView.destroyRender();
            renderView = null;
        }
    }

    @Override
    public void pauseDisplay() {
        super.pauseDisplay();

        if (renderView != null) {
            renderView.pauseRender();
        }
    }

    @Override
    public void resumeDisplay() {
        super.resumeDisplay();

        if (renderView != null) {
            renderView.resumeRender();
        }
    }

    @Override
    public void prepareEdit() {
        if (this.isEngineActive()) {
            // The render view fills this ARGB_8888 bitmap asynchronously at source size (for
            // example 1080×1440), and it becomes the edited image on success.
            Bitmap maskBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            renderView.getResult(maskBitmap, new RenderCallback() {
                @Override
                public void onResult(boolean result) {
                    if (result) {
                        if (photoEditor != null && maskBitmap != null) {
                            photoEditor.updateImage(maskBitmap);
                            // The preview cache is refreshed from the editor's bitmap after
                            // updateImage, so it reflects the blurred result.
                            photoEditor.getEditor().getPreviewCache().update(photoEditor.getEditImage().getBitmap());
                        }
                    }

                    // Confirm runs whether or not the readback succeeded; on failure the image is
                    // simply left unchanged.
                    EditorViewBlur.this.handleConfirm(0);
                }
            });
        } else {
            handleConfirm(0);
        }
    }

    /**
     * Work is posted so panel heights are measured. For a top panel 120 px tall, the panel starts
     * at y = -120 and slides to 0 over 300 ms. Only after the overlay fade ends are the render and
     * mask views swapped in for the display view.
     */
    @Override
    public void showPanels() {
        this.post(new Runnable() {
            @Override
            public void run() {
                // translate top Panel
                Animation topAnimation = new TranslateAnimation(0, 0, -topPanel.getHeight(), 0);
                topAnimation.setDuration(300L);
                topPanel.startAnimation(topAnimation);

                // translate bottom Panel
                Animation bottomAnimation = new TranslateAnimation(0, 0, bottomPanel.getHeight(), 0);
                bottomAnimation.setDuration(300L);
                bottomPanel.startAnimation(bottomAnimation);

                // animate alpha
                Animation overAnimation = new AlphaAnimation(0f, 1.0f);
                overAnimation.setDuration(300L);
                overlayPanel.startAnimation(overAnimation);
                overAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        EditorViewBlur.this.post(new Runnable() {
                            @Override
                            public void run() {
                                topPanel.setVisibility(VISIBLE);
                                bottomPanel.setVisibility(VISIBLE);
                                renderView.setVisibility(VISIBLE);
                                blurMaskView.setVisibility(VISIBLE);
                                displayView.setVisibility(GONE);

                                // near-opaque alpha animation on the hidden display view
                                Animation buttonAnimation = new AlphaAnimation(1f, 0.99f);
                                buttonAnimation.setDuration(600L);
                                displayView.startAnimation(buttonAnimation);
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

    /**
     * This is the reverse of showPanels, but the display view is restored immediately rather than
     * after the animation. The caller's listener is attached to the 300 ms overlay fade, so it
     * learns when hiding finishes.
     */
    @Override
    public void hidePanels(final Animation.AnimationListener listener) {
        this.post(new Runnable() {
            @Override
            public void run() {
                renderView.setVisibility(GONE);
                blurMaskView.setVisibility(GONE);

                displayView.setVisibility(VISIBLE);

                Animation topAnimation = new TranslateAnimation(0, 0, 0, -topPanel.getHeight());
                topAnimation.setDuration(300L);
                topPanel.startAnimation(topAnimation);

                Animation bottomAnimation = new TranslateAnimation(0, 0, 0, bottomPanel.getHeight());
                bottomAnimation.setDuration(300L);
                bottomPanel.startAnimation(bottomAnimation);

                displayView.resetScale();

                Animation overlayAnimation = new AlphaAnimation(1.0f, 0f);
                overlayAnimation.setDuration(300L);
                overlayPanel.startAnimation(overlayAnimation);
                if (listener != null) {
                    overlayAnimation.setAnimationListener(listener);
                }
            }
        });
    }

    @Override
    protected void bindButtons() {
        findViewById(R.id.editor_button_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EditorViewBlur.this.handleCancel(-1);
            }
        });

        findViewById(R.id.editor_button_confirm).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm goes through prepareEdit, which may delay handleConfirm until the
                // asynchronous render result arrives.
                EditorViewBlur.this.prepareEdit();
            }
        });
    }

    /**
     * Loads the image and effect, then shows the render and mask views in place of the display
     * view without animation.
     */
    @Override
    protected void onPostSetup() {
        this.setupBlurMask();

        bottomPanel.setVisibility(VISIBLE);
        displayView.setVisibility(GONE);
        renderView.setVisibility(VISIBLE);
        blurMaskView.setVisibility(VISIBLE);
    }

    /**
     * Any id other than radial or linear, including the off tab, maps to TYPE.NONE. The blur type
     * goes to the mask view; new masks come back through onMaskChanged, and the parameter is
     * pushed and a frame requested immediately as well.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        updateTabSelection(id);

        ParamBlurAlphaMix.TYPE blurType;
        if (id == R.id.tv_blur_radial) {
            blurType = ParamBlurAlphaMix.TYPE.CIRCLE;
        } else if (id == R.id.tv_blur_linear) {
            blurType = ParamBlurAlphaMix.TYPE.LINEAR;
        } else {
            blurType = ParamBlurAlphaMix.TYPE.NONE;
        }

        blurMaskView.setBlurType(blurType);
        applyBlurParam();
        refreshRender();

        String value;
        if (id == R.id.tv_blur_radial) {
            value = "radial";
        } else if (id == R.id.tv_blur_linear) {
            value = "linear";
        } else {
            value = "off";
        }

        // The logged value follows the same id mapping as the blur type.
        reportBlurClick(value);
    }

    /**
     * Switches the render view between the unedited and the processed image and swaps the button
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
