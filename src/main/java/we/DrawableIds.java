/*
 * Exposes the magic placeholder drawable and the skin icon drawables as static int fields, so
 * other code reads them from one class. The private constructor keeps it from being instantiated.
 */
package we;

import picture.editor.pictureeditor.pics.fx.R;

/** Pictures of the magic AI screens: the placeholder and the skin tone icons. */
public final class DrawableIds {
    public static final int PLACEHOLDER = R.drawable.magic_placeholder;
    /**
     * Plain skin icons run from 0 to 5, while the editable ones run from 1 to 5, so index 0 has no
     * editable form here.
     */
    public static final int SKIN_0 = R.drawable.magic_skin_0;
    public static final int SKIN_1 = R.drawable.magic_skin_1;
    public static final int SKIN_2 = R.drawable.magic_skin_2;
    public static final int SKIN_3 = R.drawable.magic_skin_3;
    public static final int SKIN_4 = R.drawable.magic_skin_4;
    public static final int SKIN_5 = R.drawable.magic_skin_5;
    public static final int SKIN_1_EDITABLE = R.drawable.magic_skin_1_editable;
    public static final int SKIN_2_EDITABLE = R.drawable.magic_skin_2_editable;
    public static final int SKIN_3_EDITABLE = R.drawable.magic_skin_3_editable;
    public static final int SKIN_4_EDITABLE = R.drawable.magic_skin_4_editable;
    public static final int SKIN_5_EDITABLE = R.drawable.magic_skin_5_editable;

    private DrawableIds() {
    }
}
