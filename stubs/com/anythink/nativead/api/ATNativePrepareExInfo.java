// Stand-in for the TopOn ad SDK: prepare info that also names the creative's own click views.
package com.anythink.nativead.api;

import android.view.View;
import java.util.List;

public class ATNativePrepareExInfo extends ATNativePrepareInfo {
    private List<View> creativeClickViewList;

    public void setCreativeClickViewList(List<View> list) {
        creativeClickViewList = list;
    }
}
