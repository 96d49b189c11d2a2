package res;

import picture.editor.pictureeditor.pics.fx.R;

/** Screen transitions. */
public final class AnimResources {
    public static final int closeExit = R.anim.gallery_close_exit;

    private AnimResources() {
    }
}
