package com.calnonex.component.base.component.static_edit.icellview;

import java.util.List;

/**
 * One layer of a template, as its layout.json gives it: id and type ("media", "image", "text",
 * "audio" ...), its place on the canvas (constraints: top, right, bottom, left as canvas
 * fractions), the layers it refers to, its actions, its text and its timing.
 */
public interface ILayer {
    String getId();

    String getType();

    float[] getConstraints();

    List<IRef> getRefs();

    List<IAction> getActions();

    ITextInfo getText_info();

    IProperty getProperty();

    /** The image or media file of the layer, relative to the template folder. */
    String getPath();

    long getStart();

    long getDuration();

    /** The id of the layer this one follows (its first ref), or null. */
    String getReferenceId();

    boolean getReplaceable();

    boolean canReplace();

    String getThumbnail();

    boolean getDotAvailable();

    int getDotColor();

    long getVideoDuration();

    boolean isConstraintsIsEmpty();
}
