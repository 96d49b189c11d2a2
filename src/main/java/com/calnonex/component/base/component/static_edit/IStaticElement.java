package com.calnonex.component.base.component.static_edit;

import com.calnonex.component.base.component.static_edit.icellview.ILayer;

/**
 * An image layer of a template with the paths of the image put into it. A Java interface, so that
 * its users may use both the getters and setters and the property form.
 */
public interface IStaticElement {
    ILayer getLayer();

    String getLocalImageSrcPath();

    void setLocalImageSrcPath(String path);

    String getLocalImageTargetPath();

    void setLocalImageTargetPath(String path);

    String getEngineImgPath();

    /** The template folder of the element, when it is known. */
    default String getRootPath() {
        return null;
    }

    void setEngineImgPath(String path);

    /** The outline picture made for the element, when one was. */
    String getStrokeImgPath();

    void setStrokeImgPath(String path);

    /** The id of the layer the element fills. */
    /** The picture file of the layer, relative to the template folder. */
    default String getLayerPath() {
        return getLayer().getPath();
    }

    default String getLayerId() {
        return getLayer().getId();
    }

    /** The type of the layer the element fills ("media", "image", ...). */
    default String getType() {
        return getLayer().getType();
    }

    /** 1 when the user may put a picture of their own into the element, else 0. */
    default int getEditbale() {
        return "media".equals(getType()) || getLayer().getReplaceable() ? 1 : 0;
    }
}
