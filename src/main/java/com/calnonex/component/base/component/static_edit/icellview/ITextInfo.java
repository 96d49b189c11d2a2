package com.calnonex.component.base.component.static_edit.icellview;

/**
 * The text of a text layer: its content and the effect resource that draws it.
 */
public interface ITextInfo {
    String getText();

    String getEffect();

    /** The font the text is drawn in (its resource name). */
    default String getFont_name() {
        return "";
    }
}
