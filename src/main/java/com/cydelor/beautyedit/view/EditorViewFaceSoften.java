/*
 * Skin-smoothing panel on the mode-switching pro beauty base. It passes 14 to the base but builds
 * its manual FeatureInfo with 3, and creates a FaceSoftenEffect for each render. Mode clicks and
 * saves are logged with the "_smooth" suffix. After the base save, intensityValue is stored as
 * softenValue in the beauty params.
 */
package com.cydelor.beautyedit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

import com.cydelor.advanceditor.editbase.EditorHost;
import com.cydelor.advanceditor.editbase.event.EventLogger;
import com.cydelor.beautyedit.bean.FeatureInfo;
import com.cydelor.beautyedit.effect.BeautyEffect;
import com.cydelor.beautyedit.effect.FaceSoftenEffect;

/**
 * 摩皮
 */
public class EditorViewFaceSoften extends ProBeautyEditorViewBaseModeChange {

    public EditorViewFaceSoften(Context context, EditorHost editorHost) {
        super(context, editorHost, 14);
        initViews();
    }

    public EditorViewFaceSoften(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {

    }

    @Override
    protected void showPanel() {
        setupFaceBeauty();
        bottomPanel.setVisibility(View.VISIBLE);
    }

    @Override
    protected BeautyEffect createBeautyTask(Bitmap bgBmp) {
        return new FaceSoftenEffect(context, this, bgBmp);
    }

    @Override
    protected void initManualPanel() {
        featureInfo = new FeatureInfo(3);
    }

    @Override
    public void setMode(int mode) {
        // Mode 1 maps to "auto" and every other mode to "manual", giving for example
        // "auto_smooth".
        String modeStr = mode == 1 ? "auto" : "manual";
        modeStr += "_smooth";
        EventLogger.logEvent(context, "edit_beauty_mode_click", "mode", modeStr);
        super.setMode(mode);
    }

    @Override
    protected void onSave() {
        String modeStr = (editMode == 1) ? "auto" : "manual";
        modeStr += "_smooth";
        EventLogger.logEvent(context, "edit_beauty_mode_save_click", "mode", modeStr);
        // The base save completes before softenValue is assigned from intensityValue.
        super.onSave();
        editManager.getBeautyParams().softenValue = intensityValue;
    }
}
