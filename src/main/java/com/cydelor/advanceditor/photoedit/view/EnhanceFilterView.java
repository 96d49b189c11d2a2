/*
 * Renders tone adjustments on an EditRenderView by registering seven effect slots and keeping the
 * native id returned for each. Each public setter writes its own slot index, a type code and a
 * level into that slot's EnhanceParam, then pushes the update and requests a render.
 */
package com.cydelor.advanceditor.photoedit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.cydelor.render.param.EnhanceParam;
import com.cydelor.render.view.EditRenderView;

import java.util.Arrays;

public class EnhanceFilterView extends EditRenderView {
    private static final String TAG = "EnhanceFilterView";
    /**
     * All seven entries are registered in order, and indexes 0 to 6 of nativeIds are used by the
     * setters.
     */
    private static final int[] ENHANCE_IDS = {134, 134, 134, 134, 134, 134, 134};
    private int[] nativeIds;

    public EnhanceFilterView(Context context) {
        super(context);
        init();
    }

    public EnhanceFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        nativeIds = registerEffects(ENHANCE_IDS);
        Log.d(TAG, "Enhance native ids=" + Arrays.toString(nativeIds));
        setupRender();
    }

    private void applyParam(int index, int playType, int value) {
        EnhanceParam p = (EnhanceParam) getParam(nativeIds[index]);
        p.type = playType;
        p.level = value;
        updateParam(nativeIds[index]);
        requestRender();
    }

    public void setBrightness(int brightpro) {
        applyParam(0, 0, brightpro);
    }

    public void setColortemprature(int pro) {
        applyParam(4, 3, pro);
    }

    public void setContrast(int pro) {
        Log.d(TAG, "contrast=" + pro);
        applyParam(2, 1, pro);
    }

    public void setSaturation(int pro) {
        applyParam(5, 4, pro);
    }

    public void setShadow(int pro) {
        // The level is scaled and truncated to an int, so pro 10 gives 21 here and 28 for
        // sharpness.
        applyParam(3, 6, (int) (pro * 2.1f));
    }

    public void setSharpness(int pro) {
        applyParam(6, 11, (int) (pro * 2.8f));
    }

    public void setVignette(int pro) {
        applyParam(1, 2, pro);
    }
}
