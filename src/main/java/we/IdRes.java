package we;

import picture.editor.pictureeditor.pics.fx.R;

/** Ids used as view tag keys. */
public final class IdRes {
    public static final int tag_photo_info = R.id.tag_photo_info;

    private IdRes() {
    }
}
