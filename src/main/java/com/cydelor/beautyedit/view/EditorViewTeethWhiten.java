/*
 * Configures the shared pro beauty editor for teeth whitening. It supplies a TeethWhitenEffect for
 * the bitmap, a course dialog, FeatureInfo(10) and event logging for mode changes and saves. The
 * slider, target bitmap and mode handling come from ProBeautyEditorViewBase.
 */
package com.cydelor.beautyedit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.cydelor.advanceditor.editbase.EditorHost;
import com.cydelor.advanceditor.editbase.event.EventLogger;
import com.cydelor.beautyedit.R;
import com.cydelor.beautyedit.bean.FaceInfo;
import com.cydelor.beautyedit.bean.FeatureInfo;
import com.cydelor.beautyedit.effect.BeautyEffect;
import com.cydelor.beautyedit.effect.TeethWhitenEffect;
import com.cydelor.beautyedit.makeup.RtFaceDecorator;
import com.cydelor.beautyedit.manual.course.CourseDialog;
import com.cydelor.beautyedit.ui.FacePointDisplayView;

public class EditorViewTeethWhiten extends ProBeautyEditorViewBase implements FacePointDisplayView.Listener {

    public EditorViewTeethWhiten(Context context, EditorHost host) {
        super(context, host, 17);
        initViews();
    }

    public EditorViewTeethWhiten(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        setManualTxt(R.string.adedit_teeth_white);
    }

    @Override
    protected void showPanel() {
        setupFaceBeauty();
        contentLayout.setVisibility(VISIBLE);
    }

    @Override
    protected BeautyEffect createBeautyTask(Bitmap bitmap) {
        return new TeethWhitenEffect(context, this, bitmap);
    }

    @Override
    protected void openCourse() {
        manualCourseView = new CourseDialog(context, 17);
        manualCourseView.show();
    }

    @Override
    protected void initManualPanel() {
        featureInfo = new FeatureInfo(10);
    }

    @Override
    public void setMode(int mode) {
        // Mode 1 is logged as auto_whiteteeth and any other value as manual_whiteteeth, before the
        // base switches mode.
        String modeStr = mode == 1 ? "auto_whiteteeth" : "manual_whiteteeth";
        EventLogger.logEvent(context,"edit_beauty_mode_click", "mode", modeStr);
        super.setMode(mode);
    }

    @Override
    public void applyFaceInfo(FaceInfo faceInfo) {
        // A non-zero slider resets the edit manager, takes the fresh current bitmap and zeroes the
        // slider before the face data is attached. Otherwise the existing targetBitmap receives
        // it.
        if (seekBar.getProgress() != 0) {
            editManager.reset();
            targetBitmap =  editManager.getCurrent().getBitmap();
            seekBar.setProgress(0);
        }
        RtFaceDecorator.attachFace(targetBitmap, faceInfo);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        controlBar.setScrollEnabled(false);
        super.onStartTrackingTouch(seekBar);
    }

    @Override
    protected void saveResult() {
        // The save event is logged before the base save, and intensityText is written to the
        // config after it.
        String modeStr = editMode == 1 ? "auto_whiteteeth" : "manual_whiteteeth";
        EventLogger.logEvent(context, "edit_beauty_mode_save_click", "mode", modeStr);
        super.saveResult();
        editManager.getConfig().strength = intensityText;
    }
}
