/*
 * Holds the R.string ids for the help sheet's two example headings and its button label; the
 * private constructor prevents instances.
 */
package com.cydelor.edit;

import picture.editor.pictureeditor.pics.fx.R;

/**
 * Texts of the AI photo help sheet.
 */
public final class EditStrings {
    public static final int correctExampleTitle = R.string.ai_help_correct_title;
    public static final int wrongExampleTitle = R.string.ai_help_wrong_title;
    public static final int helpButtonText = R.string.ai_help_button;

    private EditStrings() {
    }
}
