/*
 * Lists the drawable ids of the AI photo help sheet as static final ints. For each template kind
 * there is one correct example, followed by its wrong ones.
 */
package com.cydelor.edit;

import picture.editor.pictureeditor.pics.fx.R;

/**
 * Images of the AI photo help sheet: its titles, its button and the right and wrong example
 * photos of each kind of template.
 */
public final class EditResIds {
    /**
     * The title icon and the normal button background share template_placeholder. The description
     * icon and the pressed button share bg_template_placeholder, so each pair changes together
     * when its resource is edited.
     */
    public static final int iconCorrectTitle = R.drawable.template_placeholder;
    public static final int iconWrongTitle = R.drawable.diversion_placeholder;
    public static final int iconDescription = R.drawable.bg_template_placeholder;
    public static final int bgButtonNormal = R.drawable.template_placeholder;
    public static final int bgButtonPressed = R.drawable.bg_template_placeholder;
    /**
     * Solo has three wrong examples, while duo and single have four each. In all three kinds, the
     * _1 resource is the correct one.
     */
    public static final int exampleSoloCorrect = R.drawable.example_solo_1;
    public static final int exampleSoloWrong1 = R.drawable.example_solo_2;
    public static final int exampleSoloWrong2 = R.drawable.example_solo_3;
    public static final int exampleSoloWrong3 = R.drawable.example_solo_4;
    public static final int exampleDuoCorrect = R.drawable.example_duo_1;
    public static final int exampleDuoWrong1 = R.drawable.example_duo_2;
    public static final int exampleDuoWrong2 = R.drawable.example_duo_3;
    public static final int exampleDuoWrong3 = R.drawable.example_duo_4;
    public static final int exampleDuoWrong4 = R.drawable.example_duo_5;
    public static final int exampleSingleCorrect = R.drawable.example_single_1;
    public static final int exampleSingleWrong1 = R.drawable.example_single_2;
    public static final int exampleSingleWrong2 = R.drawable.example_single_3;
    public static final int exampleSingleWrong3 = R.drawable.example_single_4;
    public static final int exampleSingleWrong4 = R.drawable.example_single_5;

    private EditResIds() {
    }
}
