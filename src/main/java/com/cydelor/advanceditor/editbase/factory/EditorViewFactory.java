/*
 * Maps an integer edit mode to the view that performs it. Each call builds a new view on the given
 * context and host, with no caching. An unknown mode gives null, which every caller has to check
 * before using the view.
 */
package com.cydelor.advanceditor.editbase.factory;

import android.content.Context;

import com.cydelor.advanceditor.editbase.EditorHost;
import com.cydelor.advanceditor.editbase.filter.FilterManager;
import com.cydelor.advanceditor.editbase.view.EditorViewBase;
import com.cydelor.advanceditor.photoedit.view.EditorViewBeautyMU;
import com.cydelor.advanceditor.photoedit.view.EditorViewBlur;
import com.cydelor.advanceditor.photoedit.view.EditorViewBoken;
import com.cydelor.advanceditor.photoedit.view.EditorViewCrop;
import com.cydelor.advanceditor.photoedit.view.EditorViewEnhance;
import com.cydelor.advanceditor.photoedit.view.EditorViewFilter;
import com.cydelor.advanceditor.photoedit.view.EditorViewFont;
import com.cydelor.advanceditor.photoedit.view.EditorViewFrame;
import com.cydelor.advanceditor.photoedit.view.EditorViewMuscle;
import com.cydelor.advanceditor.photoedit.view.EditorViewSexy;
import com.cydelor.advanceditor.photoedit.view.EditorViewSlim;
import com.cydelor.advanceditor.photoedit.view.EditorViewStamp;
import com.cydelor.advanceditor.photoedit.view.EditorViewTaller;
import com.cydelor.beautyedit.view.EditorViewEyeShine;
import com.cydelor.beautyedit.view.EditorViewFaceSoften;
import com.cydelor.beautyedit.view.EditorViewFaceTrim;
import com.cydelor.beautyedit.view.EditorViewFaceWhiten;
import com.cydelor.beautyedit.view.EditorViewFleckerRemove;
import com.cydelor.beautyedit.view.EditorViewMakeUp;
import com.cydelor.beautyedit.view.EditorViewOneKeyBeautify;
import com.cydelor.beautyedit.view.EditorViewReshape;
import com.cydelor.beautyedit.view.EditorViewTeethWhiten;
import com.cydelor.beautyedit.view.EditorViewThinOfWing;

/** Builds the editor view of an edit mode; null when the mode has no view. */
public class EditorViewFactory {

    public static EditorViewBase create(Context context, EditorHost host, int mode) {
        switch (mode) {
            case 2: return new EditorViewStamp(context, host);
            // The filter view is the only one handed extra data: the filter list from
            // FilterManager.getFilters, read with the same context at build time.
            case 4: return new EditorViewFilter(context, host, FilterManager.getFilters(context));
            case 5: return new EditorViewCrop(context, host);
            case 6: return new EditorViewFaceWhiten(context, host);
            case 7: return new EditorViewFaceTrim(context, host);
            case 9: return new EditorViewEyeShine(context, host);
            // The makeup view is given the mode as well, like the muscle view below; these two are
            // the only views built with it.
            case 11: return new EditorViewMakeUp(context, host, mode);
            case 14: return new EditorViewFaceSoften(context, host);
            case 16: return new EditorViewFrame(context, host);
            case 17: return new EditorViewTeethWhiten(context, host);
            case 18: return new EditorViewFleckerRemove(context, host);
            case 19: return new EditorViewThinOfWing(context, host);
            case 21: return new EditorViewFont(context, host);
            case 24: return new EditorViewOneKeyBeautify(context, host);
            case 25: return new EditorViewReshape(context, host);
            case 41: return new EditorViewEnhance(context, host);
            case 42: return new EditorViewBlur(context, host);
            case 43: return new EditorViewSlim(context, host);
            case 44: return new EditorViewSexy(context, host);
            case 45: return new EditorViewTaller(context, host);
            // Modes 46 and 47 fall through to one view class, which receives the mode, so both
            // share a single constructor call.
            case 46:
            case 47: return new EditorViewMuscle(context, host, mode);
            case 48: return new EditorViewBoken(context, host);
            case 49: return new EditorViewBeautyMU(context, host);
            // Modes not listed land here, for example 3, 8, 10, anything below 2 or above 49, and
            // the factory returns null for them.
            default: return null;
        }
    }
}
