/*
 * Re-exports three animation resource ids from the app's R class as constants.
 */
package res;

import picture.editor.pictureeditor.pics.fx.R;

/** Screen transitions. */
public final class AnimResources {
    public static final int closeExit = R.anim.gallery_close_exit;
    public static final int activity_stay_in = R.anim.activity_stay_in;
    public static final int activity_out_to_bottom = R.anim.activity_out_to_bottom;

    private AnimResources() {
    }
}
