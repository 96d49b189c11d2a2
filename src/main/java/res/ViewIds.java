/*
 * Re-exports four view ids from the app's R class as constants, for lookups in the gallery's
 * dialog and loading layouts.
 */
package res;

import picture.editor.pictureeditor.pics.fx.R;

/** View ids of the gallery's dialogs. */
public final class ViewIds {
    public static final int DIALOG_MESSAGE = R.id.gallery_dialog_message;
    public static final int DIALOG_POSITIVE_BUTTON = R.id.gallery_dialog_positive;
    public static final int DIALOG_NEGATIVE_BUTTON = R.id.gallery_dialog_negative;
    public static final int loadingAnimation = R.id.loadingAnimation;

    private ViewIds() {
    }
}
