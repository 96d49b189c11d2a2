/*
 * Runs a one-slider face adjustment: the SeekBar's 0–100 value becomes the intensity of
 * FeatureInfo(12), and the edit manager re-renders targetBitmap with it once the user lets go of
 * the slider. init seeds the slider at 50. refreshBeauty, called from init or showPanel, stores
 * the current bitmap in targetBitmap, and applyFaceInfo can reset the manager and slider before
 * attaching face data. The strength text follows the slider and saveResult copies it into the edit
 * config.
 */
package com.cydelor.beautyedit.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydelor.advanceditor.editbase.EditorHost;
import com.cydelor.advanceditor.editbase.util.LogUtil;
import com.cydelor.beautyedit.R;
import com.cydelor.beautyedit.bean.FaceInfo;
import com.cydelor.beautyedit.bean.FeatureInfo;
import com.cydelor.beautyedit.makeup.RtFaceDecorator;
import com.cydelor.beautyedit.ui.FacePointDisplayView;
import com.cydelor.mediabridgelib.util.CommonUtil;

import java.util.HashMap;

public class EditorViewThinOfWing extends BeautyEditorViewBase implements SeekBar.OnSeekBarChangeListener, FacePointDisplayView.Listener {

    private SeekBar seekBar = null;
    private Bitmap targetBitmap = null;
    private FeatureInfo featureInfo = null;

    private ImageView guideView = null;
    private SharedPreferences preferences = null;

    /**
     * Text copy of the slider value, updated by onProgressChanged and read by saveResult; it
     * starts at "50", like the slider.
     */
    private String strength = "50";

    public EditorViewThinOfWing(Context context, EditorHost host) {
        super(context, host, 19);
        init();
    }

    public EditorViewThinOfWing(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Does nothing unless the guide exists and is visible; in that case it stops the guide's
     * animation, hides it and commits vertGuide as false.
     */
    private void hideGuide() {
        if (null != guideView && View.VISIBLE == guideView.getVisibility()) {
            guideView.clearAnimation();
            guideView.setVisibility(View.GONE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("vertGuide", false);
            editor.commit();
        }
    }

    /**
     * Stores the current bitmap in targetBitmap and renders featureInfo onto it. A null bitmap is
     * only logged, and targetBitmap stays null.
     */
    private void refreshBeauty() {
        targetBitmap =  editManager.getCurrent().getBitmap();
        if (targetBitmap == null) {
            LogUtil.error("setFaceBeauty", "ERROR! target bitmap is null !");
            return;
        }
        editManager.setFeature(featureInfo);
        editManager.setBitmap(targetBitmap);
        renderView.invalidate();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void init() {
        setTitle(R.string.adedit_edt_lbl_thinofwing);
        inflate(getContext(), R.layout.adedit_editor_panel_trim_bottom, contentLayout);
        adjustLayout();

        ((TextView)contentLayout.findViewById(R.id.tx_content)).
                setText(R.string.adedit_edt_lbl_thinofwing);

        featureInfo = new FeatureInfo(12);

        seekBar = (SeekBar)findViewById(R.id.editor_trim_seek);
        if (CommonUtil.isRtlLayout()) {
            seekBar.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        // Registering the listener first makes setProgress(50) pass through onProgressChanged,
        // which sets the intensity and strength to 50.
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setMax(100);
        seekBar.setMinimumHeight(10);
        seekBar.setProgress(50); // Default value
        setupControls();

        // A saved edit is rendered right away instead of waiting for showPanel.
        if(hasSavedEdit()) {
            refreshBeauty();
        }
    }

    @Override
    protected void saveResult() {
        super.saveResult();
        editManager.getConfig().strength = strength;
    }

    @Override
    public void saveStrength() {
        HashMap param = new HashMap();
        param.put("strength",String.valueOf(seekBar.getProgress()));
    }

    @Override
    protected void showPanel() {
        refreshBeauty();
        contentLayout.setVisibility(VISIBLE);
    }

    @Override
    public void applyFaceInfo(FaceInfo faceInfo) {
        // If the slider is not at 0, the edit manager is reset, targetBitmap is refreshed and the
        // slider returns to 0, which also sets the intensity and strength to 0 through
        // onProgressChanged. The face data is then attached to targetBitmap.
        if (seekBar.getProgress() != 0) {
            editManager.reset();
            targetBitmap =  editManager.getCurrent().getBitmap();
            seekBar.setProgress(0);
        }
        RtFaceDecorator.attachFace(targetBitmap, faceInfo);
    }

    @Override
    protected void release() {
        super.release();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        strength = progress + "";
        featureInfo.setIntensity(progress);
        valueText.setVisibility(View.VISIBLE);
        valueText.setText(progress + "%");
        valueText.clearAnimation();
        hideGuide();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Scrolling of the control bar is turned off for the drag. If the guide view exists, it is
        // hidden and its flag is cleared.
        controlBar.setScrollEnabled(false);
        if (null != guideView) {
            guideView.clearAnimation();
            guideView.setVisibility(View.GONE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("vertGuide", false);
            editor.commit();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Applies the last intensity to targetBitmap only when the drag ends, redraws, then calls
        // notifyChanged. It relies on refreshBeauty or applyFaceInfo having set targetBitmap.
        if (editManager == null) {
            return;
        }
        editManager.setFeature(featureInfo);
        editManager.setBitmap(targetBitmap);
        renderView.invalidate();
        notifyChanged();
    }

    @Override
    public boolean hasEdits() {
        // True for any intensity above 0, such as the default 50; false once the slider reaches 0.
        return featureInfo.GetIntensity() > 0;
    }

    @Override
    public boolean isModified() {
        return super.isModified();
    }
}
