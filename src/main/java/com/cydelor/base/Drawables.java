/*
 * Holds the drawable ids the base views use, one constant each; the private constructor blocks
 * instances.
 */
package com.cydelor.base;

import picture.editor.pictureeditor.pics.fx.R;

/**
 * Drawable resources of the base views.
 */
public final class Drawables {
    public static final int bannerDefault = R.drawable.banner_placeholder;
    public static final int loadingDrawable = R.drawable.base_loading;

    private Drawables() {
    }
}
