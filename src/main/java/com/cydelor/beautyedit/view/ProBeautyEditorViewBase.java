/*
 * Base for beauty editor screens with an automatic slider mode (editMode 1) and a manual mode
 * (editMode 2) driven by a BeautyEffect that the subclass creates. Construction inflates the
 * layouts, wires the course icon and the 0–100 seek bar, creates the effect and finishes in manual
 * mode; here the auto tab is hidden and the manual tab gets no click listener. In auto mode the
 * slider updates featureInfo, and the image is rendered through the EditManager when a drag ends;
 * saving then goes through the base class. In manual mode saving asks the effect for its result
 * bitmap, first requesting an unlock when the resource listener reports the feature locked. Pause,
 * resume and destroy go to the effect and to a showing course dialog before the base class.
 */
package com.cydelor.beautyedit.view;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydelor.advanceditor.editbase.AppConfig;
import com.cydelor.advanceditor.editbase.base.ConfirmCallback;
import com.cydelor.advanceditor.editbase.base.ResultCallback;
import com.cydelor.advanceditor.editbase.base.ResourceListener;
import com.cydelor.advanceditor.editbase.EditorHost;
import com.cydelor.advanceditor.editbase.dialog.DialogUtil;
import com.cydelor.advanceditor.editbase.util.LogUtil;
import com.cydelor.beautyedit.R;
import com.cydelor.beautyedit.EditManager;
import com.cydelor.beautyedit.bean.FeatureInfo;
import com.cydelor.beautyedit.effect.BeautyEffect;
import com.cydelor.beautyedit.manual.course.CourseDialog;
import com.cydelor.common.eventcollector.StatisticUtil;
import com.cydelor.mediabridgelib.util.CommonUtil;

public abstract class ProBeautyEditorViewBase extends BeautyEditorViewBase
    implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    protected SeekBar seekBar = null;

    protected Bitmap targetBitmap = null;

    protected FeatureInfo featureInfo = null;

    /**
     * Slider progress as text, kept in step with the seek bar and copied into the edit params when
     * saving in auto mode.
     */
    protected String intensityText = "50";

    protected BeautyEffect beautyTask = null;

    protected TextView autoTab = null;
    protected TextView manualTab = null;
    protected ImageView payHintIcon = null;
    protected ImageView courseIcon = null;
    protected CourseDialog manualCourseView = null;

    protected boolean featureUnlocked = false;

    /**
     * Current view type - auto or manual.
     * <br>1-auto, 2-manual
     */
    protected int editMode = 1;

    /**
     * The dialog shown when the user leaves manual mode with pending changes; it is kept so that
     * either button can dismiss it.
     */
    private Dialog manualToAutoDialog = null;

    public ProBeautyEditorViewBase(Context context, EditorHost host, int padding) {
        super(context, host, padding);
        initViews();
    }

    public ProBeautyEditorViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    protected abstract BeautyEffect createBeautyTask(Bitmap bitmap);

    protected abstract void initManualPanel();

    protected abstract void openCourse();

    /**
     * Restores the auto-mode controls (face view reset and shown, seek bar, original button) and
     * takes the effect out of manual mode. It runs directly, or only after the user confirms the
     * switch dialog.
     */
    private void selectAutoMode() {
        editMode = 1;
        mOriginalButton.setVisibility(View.VISIBLE);
        autoTab.setBackgroundResource(R.drawable.adedit_editbeauty_automanual_select);
        manualTab.setBackgroundDrawable(null);
        autoTab.setSelected(true);
        manualTab.setSelected(false);
        mFaceView.setVisibility(View.VISIBLE);
        mFaceView.reset();
        seekBar.setVisibility(View.VISIBLE);

        if (beautyTask != null) {
            beautyTask.setManualMode(false);
        }
    }

    private void dismissDialog() {
        if (manualToAutoDialog != null && manualToAutoDialog.isShowing()) {
            // Any exception from dismiss is swallowed, so the confirm handler still goes on to log
            // its event.
            try {
                manualToAutoDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void initControls() {
    }

    /**
     * Runs from the constructors, so the subclass's createBeautyTask, initManualPanel and
     * openCourse execute before the subclass's own field initializers and constructor body. Both
     * layouts must be inflated before the findViewById lookups below.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void initViews() {
        inflateBottomPanel();
        inflateLayout();

        payHintIcon = (ImageView) findViewById(R.id.iv_pay_hint);
        payHintIcon.setVisibility(GONE);
        autoTab = (TextView) findViewById(R.id.tv_auto);
        autoTab.setOnClickListener(this);
        autoTab.setVisibility(GONE);
        manualTab = (TextView) findViewById(R.id.tv_manual);
        courseIcon = (ImageView) findViewById(R.id.iv_course);
        courseIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openCourse();
            }
        });

        initManualPanel();

        seekBar = (SeekBar) findViewById(R.id.editor_trim_seek);
        if (CommonUtil.isRtlLayout()) {
            seekBar.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        }
        // The listener is attached before setProgress(50), so the change is reported to
        // onProgressChanged (fromUser false), which sets intensityText to "50" and shows "50%".
        seekBar.setOnSeekBarChangeListener(this);

        seekBar.setMax(100);
        seekBar.setMinimumHeight(10);
        seekBar.setProgress(50);

        // Runs before the effect is created, because creation reads the bitmap and the activity
        // through mEditManager.
        setupEditor();

        if (shouldCreateEffect()) {
            beautyTask = createBeautyTask(mEditManager.getImageHolder().getBitmap());
            beautyTask.setActivity(mEditManager.getEditParam().getActivity());
        }

        // If setupFaceBeauty has to create the effect it switches to auto mode, but the setMode(2)
        // that follows leaves this view in manual mode.
        if (shouldSetupBeauty()) {
            setupFaceBeauty();
        }

        setMode(2);
    }

    @Override
    public void onPause() {
        if (beautyTask != null) {
            beautyTask.onPause();
        }
        if (manualCourseView != null && manualCourseView.isShowing()) {
            manualCourseView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (beautyTask != null) {
            beautyTask.onResume();
        }
        if (manualCourseView != null && manualCourseView.isShowing()) {
            manualCourseView.resume();
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        if (beautyTask != null) {
            beautyTask.onDestroy();
        }
        if (manualCourseView != null && manualCourseView.isShowing()) {
            manualCourseView.destroy();
        }
        super.onDestroy();
    }

    protected void inflateBottomPanel() {
        RelativeLayout.inflate(getContext(), R.layout.adedit_editor_panel_beauty_bottom_pro, mBottomPanel);
    }

    /**
     * success is the effect's change state captured in onSave. When it is true, the result bitmap
     * is stored in the EditManager and the image holder's bitmap, read after that store, goes to
     * the result listener before the save is reported finished. When it is false, the effect's
     * callback is still awaited, but the save is reported cancelled with -1.
     */
    protected void applyBeauty(final boolean success) {
        onSaveStart();
        if (mEditManager == null) {
            return;
        }
        beautyTask.requestResult(new ResultCallback<Bitmap>() {
            @Override
            public void onResultAttached(Bitmap supportParam) {
                if (success) {
                    final EditManager editManager = mEditManager;
                    if (editManager == null) {
                        return;
                    }
                    // A null result skips the store and the notify but still reports the save as
                    // finished.
                    if (supportParam != null) {
                        if (editManager.getEditParam() != null
                            && editManager.getEditParam().getResultListener() != null
                            && editManager.getImageHolder() != null) {
                            editManager.setResultBitmap(supportParam);
                            editManager.getEditParam().getResultListener().onResult(editManager.getImageHolder().getBitmap());
                        }
                    }
                    onSaveFinished(0);
                } else {
                    onSaveCanceled(-1);
                }
            }
        });
    }

    @Override
    protected void onSave() {
        // Auto mode saves through the base class and records the slider value; for example,
        // progress 35 is stored as intensity "35". Manual mode does nothing unless an effect
        // exists.
        if (editMode == 1) {
            super.onSave();

            mEditManager.getEditParam().intensity = intensityText;
        } else if (beautyTask != null) {
            // Captured before any unlock prompt, so the callback applies the state as it was when
            // save was pressed.
            final boolean effectActive = beautyTask.hasChanges();
            // DEBUG builds skip the lock check. If the user declines the unlock, this returns
            // without applying and without reporting a cancel.
            if (mResourceListener != null && mResourceListener.isLocked(mFeatureType, 2)
                && !CommonUtil.DEBUG) {
                if (mResourceListener != null) {
                    mResourceListener.requestUnlock(false, new ConfirmCallback() {
                        @Override
                        public void onConfirm(boolean success) {
                            if (success) {
                                applyBeauty(effectActive);
                            }
                        }
                    });
                }
                return;
            }
            applyBeauty(effectActive);
        }
    }

    @Override
    protected void setOriginal(boolean bPressed) {
        if (editMode == 1) {
            super.setOriginal(bPressed);
        } else {
            // In manual mode the button stays visible, its background follows the press state, and
            // the effect switches between the original and the edited image.
            mOriginalButton.setVisibility(View.VISIBLE);
            int btnBkg = R.drawable.adedit_but_original_normal;
            if (bPressed) {
                btnBkg = R.drawable.adedit_but_original_pressed;
            }
            mOriginalButton.setBackgroundResource(btnBkg);
            if (beautyTask != null) {
                beautyTask.showOriginal(bPressed);
            }
        }
    }

    @Override
    public void setResourceListener(ResourceListener payListener) {
        super.setResourceListener(payListener);
        // True only when a listener is given and it reports this feature type locked for mode 2;
        // the pay hint stays hidden either way.
        featureUnlocked = payListener != null
            && payListener.isLocked(mFeatureType, 2);
        if (payHintIcon != null) {
            payHintIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        int vid = view.getId();
        // Any view other than the auto tab selects manual mode.
        setMode(vid == R.id.tv_auto ? 1 : 2);
    }

    @Override
    protected void inflateRootLayout() {
        RelativeLayout.inflate(getContext(), R.layout.adedit_editor_view_base_beauty_pro, this);
    }

    @Override
    protected void inflateLayout() {
        super.inflateLayout();
        View panelLayout = findViewById(R.id.rl_manualcontent_layout);
        RelativeLayout.LayoutParams rl_params = (RelativeLayout.LayoutParams) panelLayout.getLayoutParams();
        // Raises the manual content panel by the app-wide bottom margin, changing the existing
        // layout params object in place.
        rl_params.bottomMargin = AppConfig.getInstance().getBottomMargin();
    }

    /**
     * Mode 1 with pending manual changes asks for confirmation first: the switch happens only on
     * the confirm button, and cancel leaves manual mode active. Any other value is stored as
     * editMode and shows the manual UI.
     */
    public void setMode(int mode) {
        if (mode == 1) {
            if (beautyTask != null && beautyTask.hasChanges()) {
                // 需要提示用户
                StatisticUtil.onEvent(mEditorContext, "edit_beauty_manual2auto_dlg_show");
                manualToAutoDialog = DialogUtil.showConfirmDialog(mEditManager.getEditParam().getActivity(),
                    mEditorContext.getResources().getString(R.string.adedit_editbeauty_manual2auto_lint),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectAutoMode();
                            dismissDialog();
                            StatisticUtil.onEvent(mEditorContext, "edit_beauty_manual2auto_dlg_sure_click");
                        }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                    }
                });
            } else {
                selectAutoMode();
            }
        } else {
            editMode = mode;

            mFaceView.setVisibility(View.INVISIBLE);
            autoTab.setBackgroundDrawable(null);
            autoTab.setSelected(false);
            manualTab.setBackgroundResource(R.drawable.adedit_editbeauty_automanual_select);
            manualTab.setSelected(true);
            seekBar.setVisibility(View.GONE);
            mOriginalButton.setVisibility(View.GONE);

            if (beautyTask != null) {
                // The effect receives the original button, which manual mode hides from this view.
                beautyTask.setOriginalButton(mOriginalButton);
                beautyTask.setManualMode(true);
            }

            if (!featureUnlocked) {
                payHintIcon.setVisibility(GONE);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        intensityText = "" + progress;
        if (featureInfo != null) {
            featureInfo.setIntensity(progress);
        }

        mProgressText.setVisibility(View.VISIBLE);
        mProgressText.setText(progress + "%");
        mProgressText.clearAnimation();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Pushes the current featureInfo, renders targetBitmap, redraws and reports the change to
        // the base class; with no EditManager nothing happens.
        final EditManager editManager = mEditManager;
        if (editManager == null) {
            return;
        }

        editManager.setFeatureInfo(featureInfo);
        editManager.render(targetBitmap);
        mDisplayView.invalidate();
        onEffectChanged();
    }

    @Override
    public boolean hasEffect() {
        // An intensity of 0 counts as no effect, and a null featureInfo also gives false.
        return featureInfo != null && featureInfo.GetIntensity() > 0;
    }

    protected void setupFaceBeauty() {
        // With no current image bitmap this logs and returns before creating the effect or
        // rendering.
        targetBitmap = mEditManager.getImageHolder().getBitmap();
        if (targetBitmap == null) {
            LogUtil.error("setFaceBeauty", "ERROR! target bitmap is null !");
            return;
        }
        // Creating the effect here also switches to auto mode; rendering then uses the current
        // featureInfo.
        if (beautyTask == null) {
            beautyTask = createBeautyTask(targetBitmap);
            beautyTask.setActivity(mEditManager.getEditParam().getActivity());
            setMode(1);
        }

        mEditManager.setFeatureInfo(featureInfo);
        mEditManager.render(targetBitmap);
        mFaceView.invalidate();
    }

    protected void setManualTxt(int resId) {
        if (manualTab != null) {
            manualTab.setText(resId);
        }
    }
}
