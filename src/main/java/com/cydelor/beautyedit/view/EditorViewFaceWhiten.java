/*
 * Skin-whitening panel built the same way as the slimming panel, but with FeatureInfo 2 and no
 * face point listener. setupView inflates the trim bottom layout, sets the slider to 0–100 at 50
 * and renders right away when a face is ready. Dragging updates only the intensity and label; on
 * release, featureInfo is rendered into the stored bitmap and the preview is refreshed. lastValue
 * mirrors the slider as text for the analytics events and for whitenValue.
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
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydelor.advanceditor.editbase.EditorHost;
import com.cydelor.advanceditor.editbase.util.LogUtil;
import com.cydelor.beautyedit.R;
import com.cydelor.beautyedit.bean.FeatureInfo;
import com.cydelor.common.eventcollector.EventTracker;
import com.cydelor.mediabridgelib.util.CommonUtil;

import java.util.HashMap;

public class EditorViewFaceWhiten extends BeautyEditorViewBase implements SeekBar.OnSeekBarChangeListener {

    private SeekBar seekBar = null;
    /**
     * This is the target image fetched in applyFaceBeauty and reused by every later render in
     * onStopTrackingTouch.
     */
    private Bitmap bitmap = null;
    private FeatureInfo featureInfo = null;

    private ImageView guideView = null;

    private SharedPreferences preferences = null;
    /**
     * Kept as a string matching the slider's initial 50.
     */
    private String lastValue = "50";

    public EditorViewFaceWhiten(Context context, EditorHost editorHost) {
        super(context, editorHost, 6);
        setupView();
    }

    public EditorViewFaceWhiten(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView();
    }

    /**
     * Does nothing unless the guide is currently visible; otherwise it also records "vertGuide" as
     * false with commit.
     */
    private void hideGuide() {
        if (guideView != null && guideView.getVisibility() == VISIBLE) {
            guideView.clearAnimation();
            guideView.setVisibility(GONE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("vertGuide", false);
            editor.commit();
        }
    }

    /**
     * A null target bitmap is logged and stops the render. Unlike the trim panel, this redraws
     * renderView directly and leaves faceView unchanged.
     */
    private void applyFaceBeauty() {
        bitmap = editManager.getTargetImage().getBitmap();
        if (bitmap == null) {
            LogUtil.error("setFaceBeauty", "ERROR! target bitmap is null !");
            return;
        }

        editManager.setFeatureInfo(featureInfo);
        editManager.render(bitmap);

        renderView.invalidate();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void setupView() {
        setTitle(R.string.adedit_edt_lbl_white);
        // Reuses the trim bottom layout; the inflation must come before the seek bar lookup.
        RelativeLayout.inflate(getContext(), R.layout.adedit_editor_panel_trim_bottom, bottomPanel);
        initBottomBar();
        ((TextView) bottomPanel.findViewById(R.id.tx_content)).setText(R.string.adedit_edt_lbl_white);

        featureInfo = new FeatureInfo(2);

        seekBar = (SeekBar) findViewById(R.id.editor_trim_seek);
        if (CommonUtil.isRtlLayout()) {
            seekBar.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setMax(100);
        seekBar.setMinimumHeight(10);
        // The listener is registered first, so this change from 0 fires onProgressChanged and sets
        // the intensity to 50 and the label to "50%".
        seekBar.setProgress(50);

        setupControls();

        // Without a ready face, the first render happens in showPanel.
        if (isFaceReady()) {
            applyFaceBeauty();
        }
        EventTracker.onEvent(context, "edit_Lighten_use");
    }

    @Override
    public void reportSave() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("strength", String.valueOf(seekBar.getProgress()));
        EventTracker.onEvent(context, "btnLightenSave", params);
    }

    @Override
    protected void showPanel() {
        applyFaceBeauty();
        bottomPanel.setVisibility(View.VISIBLE);
    }

    @Override
    protected void reportCancelValue() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("Lighten_no", lastValue);
        EventTracker.onEvent(context, "edit_Lighten_no", params);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        lastValue = progress + "";
        // Only the intensity is recorded during a drag; rendering is deferred until release.
        featureInfo.setIntensity(progress);
        intensityText.setVisibility(View.VISIBLE);
        intensityText.setText(progress + "%");
        intensityText.clearAnimation();
        hideGuide();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (guideView != null) {
            guideView.clearAnimation();
            guideView.setVisibility(GONE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("vertGuide", false);
            editor.commit();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Without editManager there is nothing to render into, so the release is ignored.
        if (editManager == null) {
            return;
        }

        editManager.setFeatureInfo(featureInfo);
        editManager.render(bitmap);
        renderView.invalidate();

        refreshPreview();
    }

    @Override
    protected void onSave() {
        super.onSave();
        // Stored as text, so a slider left at 70 saves "70".
        editManager.getBeautyParams().whitenValue = lastValue;

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("Lighten_yes", lastValue);
        EventTracker.onEvent(context, "edit_Lighten_yes", params);
    }

    @Override
    public boolean hasChanges() {
        // True for any intensity above zero, so the starting value of 50 already counts as an
        // edit.
        return featureInfo.GetIntensity() > 0;
    }

    @Override
    public boolean onCancel() {
        // Logs the cancel button and the last slider value before handing the cancel decision to
        // the base.
        EventTracker.onEvent(context, "btnLightenCancel");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("Lighten_no", lastValue);
        EventTracker.onEvent(context, "edit_Lighten_no", params);
        return super.onCancel();
    }

}
