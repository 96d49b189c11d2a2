/*
 * Adjusts seven image properties (brightness, vignette, contrast, shadow, colour temperature,
 * saturation, sharpness) through a single shared 0–100 seek bar, storing one slider value per type
 * in a SparseIntArray. A horizontal list picks the current type. Each bar move stores the value
 * and pushes it to an EnhanceFilterView, which previews the result in place of displayView.
 * Construction builds the bottom panel, default values, list and filter view in that order. The
 * engine bitmap is loaded into the preview either during construction, when an edit result already
 * exists, or in onPostSetup. Confirm renders the preview into a new bitmap that replaces the
 * engine image before handleConfirm(0) runs.
 */
package com.cydelor.advanceditor.photoedit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.advanceditor.editbase.EditorHost;
import com.cydelor.advanceditor.editbase.stat.EventHelper;
import com.cydelor.advanceditor.editbase.util.LogUtil;
import com.cydelor.advanceditor.photoedit.R;
import com.cydelor.advanceditor.photoedit.enhance.EnhanceAdapter;
import com.cydelor.advanceditor.photoedit.enhance.EnhanceItem;
import com.cydelor.render.callback.RenderCallback;

public class EditorViewEnhance extends PhotoEditorViewBase implements SeekBar.OnSeekBarChangeListener {

    private RecyclerView enhanceList;

    /**
     * Key into enhanceValues, expected in 1–7, which also picks the filterView setter in
     * applyProgress; starting at 1 makes the first applyProgress show the brightness value.
     */
    private int enhanceType = 1;

    private EnhanceFilterView filterView;

    private Bitmap previewBitmap;

    /**
     * Maps enhancement type to its slider position (0–100); isEngineActive compares every entry
     * against the defaults set in initEnhanceValues.
     */
    private SparseIntArray enhanceValues;

    public EditorViewEnhance(Context context, EditorHost editorHost) {
        super(context, editorHost, 41);
        initViews();
    }

    public EditorViewEnhance(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Adding at index 0 places the filter view beneath the other children, and the ABOVE rule
     * keeps it clear of the bottom panel; it stays GONE until onPostSetup or showPanels reveals
     * it.
     */
    private void addFilterView() {
        filterView = new EnhanceFilterView(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ABOVE, R.id.editor_panel_bottom);
        filterView.setVisibility(GONE);
        addView(filterView, 0, params);
    }

    /**
     * Apply progress value on current enhance.
     */
    private void applyProgress() {
        // SparseIntArray.get returns 0 for a key that was never stored.
        int progress = enhanceValues.get(enhanceType);
        LogUtil.log("EditorViewEnhance", "progress " + progress + " type " + enhanceType);
        // When switching types, SeekBar fires onProgressChanged only if the value actually
        // differs; that callback stores the same value and re-enters here once, and the
        // now-unchanged progress stops further callbacks.
        filterSeekBar.setProgress(progress);
        switch (enhanceType) {
            case 1:
                filterView.setBrightness(progress);
                break;
            case 2:
                filterView.setVignette(progress);
                break;
            case 3:
                filterView.setContrast(progress);
                break;
            case 4:
                filterView.setShadow(progress);
                break;
            case 5:
                filterView.setColortemprature(progress);
                break;
            case 6:
                filterView.setSaturation(progress);
                break;
            case 7:
                filterView.setSharpness(progress);
                break;
            // Any type outside 1–7 reapplies all seven stored values instead of one.
            default:
                applyAllValues(enhanceValues);
                break;
        }
    }

    private void reportItemClick(String eventName) {
        EventHelper.logEvent(context, "editpage_item_action_click", "enhance", eventName);
    }

    private void initEnhanceList() {
        enhanceList = findViewById(R.id.rl_enhance);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Keep the list left-to-right in every locale.
            enhanceList.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        enhanceList.setLayoutManager(layoutManager);
        EnhanceAdapter adapter = new EnhanceAdapter(context);
        enhanceList.setAdapter(adapter);
        adapter.setOnItemClickListener(new EnhanceAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(EnhanceItem item) {
                // The clicked item's type becomes the current key, and applyProgress moves the bar
                // to that type's stored value and previews it.
                enhanceType = item.getType();
                applyProgress();

                reportItemClick(item.getEnglishName());
            }
        });
    }

    /**
     * Defaults are 50 (the bar midpoint, labelled 0%) for types 1, 3, 5 and 6, and 0 for types 2,
     * 4 and 7; isEngineActive treats exactly this set as "no change".
     */
    private void initEnhanceValues() {
        enhanceValues = new SparseIntArray();
        enhanceValues.put(1, 50);
        enhanceValues.put(2, 0);
        enhanceValues.put(3, 50);
        enhanceValues.put(4, 0);
        enhanceValues.put(5, 50);
        enhanceValues.put(6, 50);
        enhanceValues.put(7, 0);
        enhanceValues.clone();
    }

    /**
     * Requires engine to hold an image; also reveals the seek bar layout so the user can start
     * adjusting.
     */
    private void loadPreviewBitmap() {
        previewBitmap = engine.getImage().getBitmap();
        filterView.setImage(previewBitmap);
        filterSeekLayout.setVisibility(VISIBLE);
    }

    /**
     * Pushes every stored value to the preview, reading each by its type key, regardless of which
     * type is currently selected.
     */
    private void applyAllValues(SparseIntArray enhanceValues) {
        filterView.setBrightness(enhanceValues.get(1));
        filterView.setContrast(enhanceValues.get(3));
        filterView.setVignette(enhanceValues.get(2));
        filterView.setShadow(enhanceValues.get(4));
        filterView.setColortemprature(enhanceValues.get(5));
        filterView.setSaturation(enhanceValues.get(6));
        filterView.setSharpness(enhanceValues.get(7));
    }

    /**
     * The order matters: the bottom panel is inflated first so later lookups can find its views;
     * values must exist before the seek bar listener can fire; and filterView must exist before
     * applyProgress calls its setters.
     */
    private void initViews() {
        setTitle(R.string.adedit_edt_lbl_facetrim);

        RelativeLayout.inflate(getContext(), R.layout.adedit_editor_panel_enhance_bottom, bottomPanel);
        adjustLayout();
        bindButtons();

        displayView.setEnableScaled(false);

        // A maximum of 100 matches the stored 0–100 values, with 50 as the centre for the signed
        // types.
        filterSeekBar.setMax(100);
        filterSeekBar.setOnSeekBarChangeListener(this);

        initEnhanceValues();

        initEnhanceList();

        addFilterView();

        applyProgress();
        // With an existing edit result, the preview is filled now instead of waiting for
        // onPostSetup.
        if (hasEditResult()) {
            loadPreviewBitmap();
        }
    }


    @Override
    public void pauseDisplay() {
        super.pauseDisplay();
        // Guards against calls made before addFilterView has run during construction.
        if (filterView != null) {
            filterView.pause();
        }
    }

    @Override
    public void resumeDisplay() {
        super.resumeDisplay();
        if (filterView != null) {
            filterView.resume();
        }
    }

    /**
     * Renders the preview into a new ARGB_8888 bitmap of the source size. On success it replaces
     * the engine image and caches it. handleConfirm(0) runs on both success and failure, so
     * confirm always closes the editor. When isEngineActive is false, nothing is rendered.
     */
    @Override
    public void prepareEdit() {
        if (isEngineActive()) {
            final Bitmap originBitmap = engine.getImage().getBitmap();
            // The output bitmap takes the source's width and height, so the rendered result keeps
            // the original pixel dimensions.
            final Bitmap result = Bitmap.createBitmap(originBitmap.getWidth(), originBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            filterView.renderToBitmap(result, new RenderCallback() {
                @Override
                public void onResult(boolean success) {
                    if (success && engine != null && result != null) {
                        engine.setBitmap(result);
                        engine.getHost().getImageCache().put(engine.getImage().getBitmap());
                    }
                    handleConfirm(0);
                }
            });
        } else {
            handleConfirm(0);
        }
    }

    @Override
    public void showPanels() {
        // Posted so that topPanel and bottomPanel have been measured; each slides in from an
        // offset equal to its own height over 300 ms.
        post(new Runnable() {
            @Override
            public void run() {
                Animation topInAnim = new TranslateAnimation(0, 0, -topPanel.getHeight(), 0);
                topInAnim.setDuration(300);
                topPanel.startAnimation(topInAnim);
                Animation bottomInAnim = new TranslateAnimation(0, 0, bottomPanel.getHeight(), 0);
                bottomInAnim.setDuration(300);
                bottomPanel.startAnimation(bottomInAnim);
                if (filterSeekLayout.getVisibility() == View.VISIBLE) {
                    // Reusing the bottom panel's animation instance makes the seek bar layout
                    // slide in step with the bottom panel.
                    filterSeekLayout.startAnimation(bottomInAnim);
                }
                Animation fadeInAnim = new AlphaAnimation(0, 1);
                fadeInAnim.setDuration(300);
                overlayPanel.startAnimation(fadeInAnim);
                // The preview swap waits for the overlay fade to finish, then hands display from
                // displayView to filterView.
                fadeInAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                topPanel.setVisibility(VISIBLE);
                                bottomPanel.setVisibility(VISIBLE);
                                filterView.setVisibility(VISIBLE);
                                displayView.setVisibility(GONE);
                                // Brief near-opaque animation on the hidden display view.
                                Animation renderInAnimation = new AlphaAnimation(1, 0.99f);
                                renderInAnimation.setDuration(600);
                                displayView.startAnimation(renderInAnimation);
                            }
                        });
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                // The seek bar is shown right away rather than waiting for the fade.
                filterSeekBar.setVisibility(VISIBLE);
            }
        });
    }

    @Override
    public void hidePanels(final Animation.AnimationListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                // Swaps back to displayView before the slide-out, so the static image is visible
                // while the panels leave.
                filterView.setVisibility(GONE);
                displayView.setVisibility(VISIBLE);
                Animation topOutAnim = new TranslateAnimation(0, 0, 0, -topPanel.getHeight());
                topOutAnim.setDuration(300);
                topPanel.startAnimation(topOutAnim);
                // Slides the bottom panel down by its own height; the end listener below hides the
                // seek bar layout only after this finishes.
                Animation bottomOutAnim = new TranslateAnimation(0, 0, 0, bottomPanel.getHeight());
                bottomOutAnim.setDuration(300);
                bottomOutAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // filterSeekLayout is hidden only when the bottom slide completes, so it stays
                        // visible while it animates.
                        filterSeekLayout.setVisibility(GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                bottomPanel.startAnimation(bottomOutAnim);
                if (filterSeekLayout.getVisibility() == View.VISIBLE) {
                    // The seek bar layout shares the bottom animation, so it slides out together
                    // with the panel.
                    filterSeekLayout.startAnimation(bottomOutAnim);
                }
                displayView.clear();
                Animation fadeInAnim = new AlphaAnimation(1, 0);
                fadeInAnim.setDuration(300);
                overlayPanel.startAnimation(fadeInAnim);
                // The caller's listener is tied to the 300 ms overlay fade, so the caller is told
                // when the fade ends.
                if (listener != null) {
                    fadeInAnim.setAnimationListener(listener);
                }
            }
        });
    }

    @Override
    protected void bindButtons() {
        findViewById(R.id.editor_button_cancel).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel closes with -1, while confirm goes through prepareEdit, so the preview is
                // rendered before the editor closes.
                handleCancel(-1);
            }
        });

        findViewById(R.id.editor_button_confirm).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                prepareEdit();
            }
        });
    }

    @Override
    protected void onPostSetup() {
        // Loads the engine bitmap into the preview and shows filterSeekLayout, then swaps filterView in
        // for displayView.
        loadPreviewBitmap();
        bottomPanel.setVisibility(VISIBLE);
        displayView.setVisibility(GONE);
        filterView.setVisibility(VISIBLE);
        filterSeekBar.setVisibility(VISIBLE);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Stores the value under the current type first, so applyProgress reads back and applies
        // this same value.
        enhanceValues.put(enhanceType, progress);
        applyProgress();
        barText.clearAnimation();
        barText.setVisibility(VISIBLE);
        // The label for centred types is signed: progress 75 shows "25%" and 20 shows "-30%".
        // Types 2, 4 and 7 show the raw 0–100 value.
        if (enhanceType == 1
                || enhanceType == 3
                || enhanceType == 5
                || enhanceType == 6) {
            barText.setText((progress - 50) +  "%");
        } else {
            barText.setText((progress ) +  "%");
        }
        scheduleHideLabel();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    protected void setOriginal(boolean original) {
        // The original button is always made visible here, and its background reflects the pressed
        // state passed in.
        originalButton.setVisibility(View.VISIBLE);
        originalButton.setBackgroundResource(original ?
                R.drawable.adedit_but_original_pressed :
                R.drawable.adedit_but_original_normal);
        filterView.setOriginal(original);
    }

    @Override
    public boolean isEngineActive() {
        // True only when every type still holds its initInitEnhanceValues default. After negation,
        // any changed slider (for example type 2 at 10) makes the panel active; otherwise the base
        // class decides. prepareEdit skips rendering when the result is false.
        boolean activeMiss = enhanceValues.get(1) == 50
                && enhanceValues.get(2) == 0
                && enhanceValues.get(3) == 50
                && enhanceValues.get(4) == 0
                && enhanceValues.get(5) == 50
                && enhanceValues.get(6) == 50
                && enhanceValues.get(7) == 0;
        activeMiss = !activeMiss;
        return activeMiss || super.isEngineActive();
    }

}
