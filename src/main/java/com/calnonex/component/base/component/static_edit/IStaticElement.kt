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

    /** The outline picture made for the element, when one was. */
    var strokeImgPath: String?

    /** The id of the layer the element fills. */
    val layerId: String
        get() = layer.getId()
}
