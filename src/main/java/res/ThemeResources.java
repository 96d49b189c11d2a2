/*
 * Re-exports three style resource ids from the app's R class as constants for the gallery's
 * dialogs.
 */
package res;

import picture.editor.pictureeditor.pics.fx.R;

/** Dialog themes of the gallery screens. */
public final class ThemeResources {
    public static final int DIALOG_THEME = R.style.GalleryDialogTheme;
    public static final int loadingDialog2TranslucentTheme = R.style.GalleryLoadingDialogTheme;

    public static final int AdDialog = R.style.AdDialog;
    private ThemeResources() {
    }
}
