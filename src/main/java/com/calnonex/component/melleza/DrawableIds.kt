package com.calnonex.component.melleza

import picture.editor.pictureeditor.pics.fx.R

/** The pictures the static template's touch and selection views draw. */
object DrawableIds {
    @JvmField val btnCancel: Int = R.drawable.melleza_btn_cancel
    @JvmField val resizeHandle: Int = R.drawable.melleza_resize_handle
}
