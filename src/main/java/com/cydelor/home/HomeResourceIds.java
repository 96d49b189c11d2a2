package com.cydelor.home;

import picture.editor.pictureeditor.pics.fx.R;

/**
 * View ids that the home screens look up in their layouts.
 */
public final class HomeResourceIds {
    public static final int tv_title = R.id.tv_title;
    public static final int vp_covers = R.id.vp_covers;

    private HomeResourceIds() {
    }
}
