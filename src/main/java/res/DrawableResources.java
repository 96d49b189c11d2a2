/*
 * Copies drawable resource ids from the app's R class into constants: six bad samples, five good
 * samples and two notice pictures.
 */
package res;

import picture.editor.pictureeditor.pics.fx.R;

/** Pictures of the AI notice screens (good and bad sample faces, the face previews). */
public final class DrawableResources {
    /**
     * The samples are separate numbered constants with no shared array, so code that shows them in
     * order lists each constant itself.
     */
    public static final int bad_sample_1 = R.drawable.bad_sample_1;
    public static final int bad_sample_2 = R.drawable.bad_sample_2;
    public static final int bad_sample_3 = R.drawable.bad_sample_3;
    public static final int bad_sample_4 = R.drawable.bad_sample_4;
    public static final int bad_sample_5 = R.drawable.bad_sample_5;
    public static final int bad_sample_6 = R.drawable.bad_sample_6;
    public static final int good_sample_1 = R.drawable.good_sample_1;
    public static final int good_sample_2 = R.drawable.good_sample_2;
    public static final int good_sample_3 = R.drawable.good_sample_3;
    public static final int good_sample_4 = R.drawable.good_sample_4;
    public static final int good_sample_5 = R.drawable.good_sample_5;
    public static final int notice_with_face = R.drawable.notice_with_face;
    public static final int notice_without_face = R.drawable.notice_without_face;

    /**
     * The private constructor keeps the class from being created; it only holds constants.
     */
    private DrawableResources() {
    }
}
