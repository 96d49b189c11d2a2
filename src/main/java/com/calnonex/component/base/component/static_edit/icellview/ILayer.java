package com.calnonex.component.base.component.static_edit.icellview;

import java.util.Collections;
import java.util.List;

/**
 * One layer of a template, as its layout.json gives it: id and type ("media", "image", "text",
 * "audio" ...), its place on the canvas (constraints: top, right, bottom, left as canvas
 * fractions), the layers it refers to, its actions, its text and its timing.
 */
public interface ILayer {
    String getId();

    String getType();

    default float[] getConstraints() {
        return new float[0];
    }

    default List<IRef> getRefs() {
        return Collections.emptyList();
    }

    default List<IAction> getActions() {
        return Collections.emptyList();
    }

    default ITextInfo getText_info() {
        return null;
    }

    default IProperty getProperty() {
        return null;
    }

    /** The image or media file of the layer, relative to the template folder. */
    default String getPath() {
        return "";
    }

    default long getStart() {
        return 0L;
    }

    default long getDuration() {
        return 0L;
    }

    /** The id of the layer this one follows (its first ref), or null. */
    default String getReferenceId() {
        List<IRef> refs = getRefs();
        return refs == null || refs.isEmpty() ? null : refs.get(0).getId();
    }

    default boolean getReplaceable() {
        return false;
    }

    /** 1 when the user puts a picture of their own into the layer (a media layer), else 0. */
    default int getEditable() {
        return "media".equals(getType()) || getReplaceable() ? 1 : 0;
    }

    default boolean canReplace() {
        return getReplaceable();
    }

    default String getThumbnail() {
        return null;
    }

    default boolean getDotAvailable() {
        return false;
    }

    default int getDotColor() {
        return 0;
    }

    default long getVideoDuration() {
        return getDuration();
    }

    default boolean isConstraintsIsEmpty() {
        float[] c = getConstraints();
        return c == null || c.length < 4;
    }
}
