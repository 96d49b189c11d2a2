package com.calnonex.component.melleza

import picture.editor.pictureeditor.pics.fx.R

/** Keys of the tags the static template's views keep. */
object ViewTagIds {
    @JvmField val scaleTag: Int = R.id.melleza_scale_tag
}
