package com.calnonex.component.base.component.static_edit

import com.calnonex.component.base.component.static_edit.icellview.ILayer

/**
 * An image layer of a template with the paths of the image put into it.
 */
interface IStaticElement {
    val layer: ILayer
    var localImageSrcPath: String?
    var localImageTargetPath: String?
    var engineImgPath: String?
}
