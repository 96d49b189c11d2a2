/*
 * Face-slimming panel with its own 0–100 slider rather than the pro base. setupView inflates the
 * shared trim layout, creates FeatureInfo 4 and starts the slider at 50, then renders at once if a
 * face is already available. Slider moves only update the intensity and the percentage label.
 * Rendering into the shared bitmap field happens when the drag ends, followed by refreshPreview.
 * lastValue keeps the slider position as a string for the save and cancel events and for
 * trimValue.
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
import com.cydelor.beautyedit.bean.FaceInfo;
import com.cydelor.beautyedit.bean.FeatureInfo;
import com.cydelor.beautyedit.makeup.RtFaceDecorator;
import com.cydelor.beautyedit.ui.FacePointDisplayView;
import com.cydelor.common.eventcollector.EventTracker;
import com.cydelor.mediabridgelib.util.CommonUtil;

import java.util.HashMap;

public class EditorViewFaceTrim extends BeautyEditorViewBase implements SeekBar.OnSeekBarChangeListener, FacePointDisplayView.OnFacePointChangeListener {

    private SeekBar seekBar = null;
    /**
     * This is the image every render writes to; it is set by applyFaceBeauty and replaced by
     * onFaceInfo after a reset.
     */
    private Bitmap bitmap = null;
    private FeatureInfo featureInfo = null;

    private ImageView guideView = null;

    private SharedPreferences preferences = null;
    /**
     * Starts as "50" to match the slider's initial progress.
     */
    private String lastValue = "50";

    public EditorViewFaceTrim(Context context, EditorHost editorHost) {
        super(context, editorHost, 7);
        setupView();
    }

    public EditorViewFaceTrim(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView();
    }

    /**
     * Acts only when the guide is visible, then stores "vertGuide" as false with a synchronous
     * commit.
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
     * If the target bitmap is null, the error is logged and nothing is rendered or registered.
     * Otherwise featureInfo is rendered at its current intensity, face editing is switched off,
     * and this view starts receiving face point changes.
     */
    private void applyFaceBeauty() {
        bitmap = editManager.getTargetImage().getBitmap();
        if (bitmap == null) {
            LogUtil.error("setFaceBeauty", "ERROR! target bitmap is null !");
            return;
        }

        editManager.setFeatureInfo(featureInfo);
        editManager.render(bitmap);
        faceView.enableEdit(false);
        faceView.setOnFacePointChangeListener(this);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void setupView() {
        setTitle(R.string.adedit_edt_lbl_facetrim);
        // The bottom layout must be inflated before findViewById can locate editor_trim_seek.
        RelativeLayout.inflate(getContext(), R.layout.adedit_editor_panel_trim_bottom, bottomPanel);
        initBottomBar();
        ((TextView) bottomPanel.findViewById(R.id.tx_content)).setText(R.string.adedit_edt_lbl_facetrim);

        featureInfo = new FeatureInfo(4);

        seekBar = (SeekBar) findViewById(R.id.editor_trim_seek);
        if (CommonUtil.isRtlLayout()) {
            seekBar.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setMax(100);
        seekBar.setMinimumHeight(10);
        // The listener is already attached, so moving from the default 0 to 50 runs
        // onProgressChanged. featureInfo therefore starts at intensity 50 and hasChanges is true
        // before any touch.
        seekBar.setProgress(50);

        setupControls();

        // If no face is ready yet, rendering waits for showPanel.
        if (isFaceReady()) {
            applyFaceBeauty();
        }
        EventTracker.onEvent(context, "edit_Slim_use");
    }

    @Override
    public void reportSave() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("strength", String.valueOf(seekBar.getProgress()));
        EventTracker.onEvent(context, "btnSlimSave", params);
    }

    @Override
    protected void showPanel() {
        applyFaceBeauty();
        bottomPanel.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFaceInfo(FaceInfo faceInfo) {
        if (seekBar.getProgress() != 0) {
            editManager.reset();
            bitmap = editManager.getTargetImage().getBitmap();
            // setProgress(0) fires onProgressChanged, which sets the intensity to 0 and lastValue
            // to "0" before the preview refresh.
            seekBar.setProgress(0);
            refreshPreview();
        }
        RtFaceDecorator.attachFace(bitmap, faceInfo);
    }

    @Override
    protected void reportCancelValue() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("Lighten_no", lastValue);
        EventTracker.onEvent(context, "edit_Slim_no", params);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        lastValue = progress + "";
        // Only the intensity changes here; no rendering happens until onStopTrackingTouch.
        featureInfo.setIntensity(progress);
        intensityText.setVisibility(View.VISIBLE);
        intensityText.setText(progress + "%");
        intensityText.clearAnimation();
        hideGuide();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        faceView.showPoints(false);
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
        if (editManager == null) {
            return;
        }

        editManager.setFeatureInfo(featureInfo);
        // Renders into whichever bitmap was fetched last by applyFaceBeauty or onFaceInfo.
        editManager.render(bitmap);
        renderView.invalidate();

        refreshPreview();
    }

    @Override
    protected void onSave() {
        super.onSave();
        // trimValue is stored as a string, such as "35" for a slider at 35.
        editManager.getBeautyParams().trimValue = lastValue;

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("Lighten_yes", lastValue);
        EventTracker.onEvent(context, "edit_Slim_yes", params);
    }

    @Override
    public boolean hasChanges() {
        // Any positive intensity counts as a change, including the initial 50.
        return featureInfo.GetIntensity() > 0;
    }

    @Override
    public boolean onCancel() {
        // Both cancel events are logged before the base decides the cancel result.
        EventTracker.onEvent(context, "btnSlimCancel");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("Lighten_no", lastValue);
        EventTracker.onEvent(context, "edit_Slim_no", params);
        return super.onCancel();
    }

}
