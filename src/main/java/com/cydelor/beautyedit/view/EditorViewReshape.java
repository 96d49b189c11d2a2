/*
 * Hosts the reshape editor. A ReshapeEffect built on the current bitmap does the interactive work,
 * while this view hides its own render view and hands the original-comparison button to the
 * effect. The effect is created in init when a face is detected, or later by refreshReshape when
 * the panel is shown, and it receives the view's pause, resume and destroy calls. On save,
 * hasChanges is read first and a resource check may ask for confirmation. applyReshape then has
 * the effect generate a bitmap that either becomes the result or is dropped by restoring state.
 */
package com.cydelor.beautyedit.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydelor.advanceditor.editbase.AppConfig;
import com.cydelor.advanceditor.editbase.EditorHost;
import com.cydelor.advanceditor.editbase.base.ConfirmCallback;
import com.cydelor.advanceditor.editbase.base.ResourceListener;
import com.cydelor.advanceditor.editbase.base.ResultCallback;
import com.cydelor.advanceditor.editbase.event.EventLogger;
import com.cydelor.advanceditor.editbase.util.LogUtil;
import com.cydelor.beautyedit.R;
import com.cydelor.beautyedit.effect.ReshapeEffect;
import com.cydelor.beautyedit.manual.course.CourseReshapeActivity;
import com.cydelor.mediabridgelib.util.CommonUtil;

public class EditorViewReshape extends BeautyEditorViewBase {

    /**
     * Null until init finds a face or refreshReshape runs. Every use is null-guarded except in
     * applyReshape, which is reached only from saveResult after a null check.
     */
    private ReshapeEffect reshaper = null;
    private ImageView hintView;

    public EditorViewReshape(Context context, EditorHost host) {
        super(context, host, 25);
        init();
    }

    public EditorViewReshape(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    private void init() {
        // The panel is inflated before setTitle, because the overridden setTitle looks up
        // tx_content inside contentLayout and does nothing when it is missing.
        inflate(getContext(), R.layout.adedit_editor_panel_reshape_bottom, contentLayout);
        setTitle(R.string.adedit_edt_lbl_reshape);
        adjustLayout();
        setupControls();
        controlBar.setVisibility(View.GONE);
        hintView = (ImageView) findViewById(R.id.iv_pay_hint);
        hintView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, CourseReshapeActivity.class);
                intent.putExtra("autoplay", false);
                // FLAG_ACTIVITY_NEW_TASK lets the course activity start from a context that is not
                // an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
        if (isFaceDetected()) {
            reshaper = new ReshapeEffect(context, this, editManager.getCurrent().getBitmap());
            refreshReshape();
        }
    }

    @Override
    public void onPause() {
        // Each lifecycle call reaches the effect before the base class handles it.
        if(reshaper != null) {
            reshaper.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if(reshaper != null) {
            reshaper.resume();
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        if(reshaper != null) {
            reshaper.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void showPanel() {
        refreshReshape();
        contentLayout.setVisibility(View.VISIBLE);
    }


    /**
     * Makes sure an effect exists for the current bitmap and hands it the display: the render view
     * becomes invisible, and the original button is hidden and attached to the effect. A null
     * current bitmap is logged and nothing changes.
     */
    protected void refreshReshape() {
        Bitmap bitmap =  editManager.getCurrent().getBitmap();
        if (bitmap == null) {
            LogUtil.error("setFaceBeauty", "ERROR! target bitmap is null !");
            return;
        }
        if(reshaper == null) {
            reshaper = new ReshapeEffect(context, this, editManager.getCurrent().getBitmap());
        }
        originalButton.setVisibility(View.GONE);
        renderView.setVisibility(INVISIBLE);
        reshaper.attachView(originalButton);
    }


    @Override
    protected void saveResult() {
        EventLogger.logEvent(context,"edit_beauty_mode_save_click", "mode", "reshape");
        if(reshaper != null) {
            // hasChanges is captured before any confirmation dialog, so the save uses the edit
            // state at the moment the user saved.
            final boolean hasChanges = reshaper.hasChanges();

            if(resourceListener != null ) {
                // Confirmation is asked only when a listener exists, checkResource(featureType, 2)
                // returns true and CommonUtil.DEBUG is off. Declining leaves the reshape
                // unapplied; every other path applies it at once.
                if (resourceListener.checkResource(featureType, 2) && !CommonUtil.DEBUG) {
                    if(resourceListener != null) {
                        resourceListener.showConfirm(false, new ConfirmCallback() {
                            @Override
                            public void onConfirm(boolean ok) {
                                if(ok) {
                                    applyReshape(hasChanges);
                                }
                            }
                        });
                    }
                } else {
                    applyReshape(hasChanges);
                }
            } else {
                applyReshape(hasChanges);
            }
        }
    }

    @Override
    protected void setOriginal(boolean original) {
        originalButton.setVisibility(VISIBLE);
        originalButton.setBackgroundResource(original ? R.drawable.adedit_but_original_pressed : R.drawable.adedit_but_original_normal);
        if(reshaper != null) {
            reshaper.setShowOriginal(original);
        }
    }

    /**
     * Generation finishes in the effect's callback. With save true, a non-null bitmap becomes the
     * result, the config's effect is applied to the current bitmap and state is set to 0. A null
     * bitmap skips only the result step. With save false, the output is ignored and
     * restoreState(-1) runs.
     */
    private void applyReshape(final boolean save) {
        saveStrength();
        if(editManager == null) {
            return;
        }
        reshaper.generate(new ResultCallback<Bitmap>() {
            @Override
            public void onResultAttached(Bitmap bitmap) {
                if (save) {
                    if (editManager == null) {
                        return;
                    }
                    if (bitmap != null) {
                        editManager.setResultBitmap(bitmap);
                    }
                    editManager.getConfig().getEffect().apply(editManager.getCurrent().getBitmap());
                    setState(0);
                } else {
                    restoreState(-1);
                }
            }
        });
    }

    @Override
    public void setResourceListener(ResourceListener resourceListener) {
        super.setResourceListener(resourceListener);
        // Calls checkResource once as soon as a listener is attached, with the same arguments that
        // saveResult uses.
        if(resourceListener != null) {
            resourceListener.checkResource(featureType, 2);
        }
    }

    @Override
    public void setTitle(int resId) {
        TextView title = (TextView) contentLayout.findViewById(R.id.tx_content);
        if(title != null) {
            title.setText(resId);
        }
    }

    @Override
    protected void inflateLayout() {
        inflate(getContext(), R.layout.adedit_editor_view_base_beauty_pro, this);
    }

    @Override
    protected void adjustLayout() {
        super.adjustLayout();
        View refineLayout = findViewById(R.id.rl_manualcontent_layout);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) refineLayout.getLayoutParams();
        params.bottomMargin = AppConfig.getInstance().getBottomMargin();
    }

    @Override
    public boolean hasEdits() {
        // Edited only once the effect exists and reports changes.
        return reshaper != null && reshaper.hasChanges();
    }

    @Override
    public void onEnter() {
        showPanel();
    }
}
