/*
 * Collects the layout ids of a gallery permission dialog and of the magic style, skin, style
 * detail and face list items as static fields. The class holds nothing else and cannot be
 * instantiated.
 */
package we;

import picture.editor.pictureeditor.pics.fx.R;

/** Layouts of the AI screens and dialogs. */
public final class AigcIds {
    public static final int PERMISSION_DIALOG_LAYOUT = R.layout.gallery_permission_dialog;
    public static final int MAGIC_STYLE_ITEM = R.layout.magic_style_item;
    public static final int SKIN_ITEM = R.layout.magic_skin_item;
    public static final int MAGIC_STYLE_DETAIL_ITEM = R.layout.magic_style_detail_item;
    public static final int FACE_ITEM = R.layout.magic_face_item;

    private AigcIds() {
    }
}
