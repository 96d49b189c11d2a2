package we;

import picture.editor.pictureeditor.pics.fx.R;

/** Layouts of the AI screens and dialogs. */
public final class AigcIds {
    public static final int PERMISSION_DIALOG_LAYOUT = R.layout.gallery_permission_dialog;

    private AigcIds() {
    }
}
