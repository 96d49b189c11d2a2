/*
 * Eye-brightening panel that reuses the pro beauty editor base and supplies only its
 * feature-specific pieces. The base drives the flow and calls back into showPanel,
 * createBeautyTask and initManualPanel; the value 9 ties together the base constructor, the course
 * dialog and the manual FeatureInfo. Mode switches and saves log an analytics event tagged auto or
 * manual. On save, the base runs first and intensityValue is then copied into the shared beauty
 * params as eyeShineValue. Moving face points throws away any applied effect before the new face
 * is attached.
 */
package com.cydelor.beautyedit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.cydelor.advanceditor.editbase.AppConfig;
import com.cydelor.advanceditor.editbase.EditorHost;
import com.cydelor.advanceditor.editbase.base.ResourceListener;
import com.cydelor.advanceditor.editbase.event.EventLogger;
import com.cydelor.beautyedit.R;
import com.cydelor.beautyedit.bean.FaceInfo;
import com.cydelor.beautyedit.bean.FeatureInfo;
import com.cydelor.beautyedit.effect.BeautyEffect;
import com.cydelor.beautyedit.effect.EyeShineEffect;
import com.cydelor.beautyedit.makeup.RtFaceDecorator;
import com.cydelor.beautyedit.manual.course.ManualCourseDialog;
import com.cydelor.beautyedit.ui.FacePointDisplayView;

/**
 * 亮眼
 */
public class EditorViewEyeShine extends ProBeautyEditorViewBase implements FacePointDisplayView.OnFacePointChangeListener {

    //region 初始化
    public EditorViewEyeShine(Context context, EditorHost editorHost) {
        // Passes 9, the same value used for the tutorial dialog and the manual FeatureInfo below.
        super(context, editorHost, 9);

        initViews();
    }

    public EditorViewEyeShine(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    private void initViews() {
        setManualTxt(R.string.adedit_eye_bright);
    }
    //endregion


    @Override
    protected void showPanel() {
        setupFaceBeauty();
        bottomPanel.setVisibility(View.VISIBLE);
    }

    @Override
    protected BeautyEffect createBeautyTask(Bitmap bgBmp) {
        return new EyeShineEffect(context, this, bgBmp);
    }

    @Override
    protected void openCourse() {
        manualCourseView = new ManualCourseDialog(context, 9);
        manualCourseView.show();
    }

    @Override
    protected void initManualPanel() {
        featureInfo = new FeatureInfo(9);
    }

    @Override
    public void setMode(int mode) {
        // Only mode 1 is logged as "auto"; any other value is logged as "manual". For example,
        // mode 0 gives "manual_eyebright".
        String modeStr = mode == 1 ? "auto" : "manual";
        modeStr += "_eyebright";
        EventLogger.logEvent(context, "edit_beauty_mode_click", "mode", modeStr);
        super.setMode(mode);
    }

    @Override
    public void onFaceInfo(FaceInfo faceInfo) {
        // A non-zero slider means an effect is already applied. Resetting editManager and fetching
        // the target bitmap again means the new face is attached to the unedited image, and the
        // slider shows 0 to match.
        if (seekBar.getProgress() != 0) {
            editManager.reset();
            targetBitmap = editManager.getTargetImage().getBitmap();
            seekBar.setProgress(0);
        }

        RtFaceDecorator.attachFace(targetBitmap, faceInfo);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Face point markers are hidden while the slider is dragged, before the base handles the
        // touch.
        faceView.showPoints(false);
        super.onStartTrackingTouch(seekBar);
    }

    @Override
    protected void onSave() {
        String modeStr = (editMode == 1) ? "auto" : "manual";
        modeStr += "_eyebright";
        EventLogger.logEvent(context, "edit_beauty_mode_save_click", "mode", modeStr);
        // The base save runs before eyeShineValue is written, so the stored value is whatever
        // intensityValue holds once the base has finished.
        super.onSave();
        editManager.getBeautyParams().eyeShineValue = intensityValue;
    }

    @Override
    public void setResourceListener(ResourceListener resourceListener) {
        super.setResourceListener(resourceListener);
        // A null listener counts as locked; otherwise the listener decides for resourceKey with
        // the argument 2.
        boolean isUnlocked = resourceListener != null && resourceListener.isResourceUnlocked(resourceKey, 2);
        featureUnlocked = isUnlocked;
        if (payHintIcon != null) {
            if (!isUnlocked) {
                if (AppConfig.getInstance().isNewResource(resourceKey)) {
                    payHintIcon.setImageResource(R.drawable.adedit_edit_tag_new);
                    payHintIcon.setVisibility(View.VISIBLE);
                } else {
                    payHintIcon.setVisibility(View.GONE);
                }
            }
            // The tag ends up hidden in every case.
            payHintIcon.setVisibility(View.GONE);
        }
    }
}
