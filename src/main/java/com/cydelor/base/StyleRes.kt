package com.cydelor.base

import picture.editor.pictureeditor.pics.fx.R

/** The themes of the app's own dialogs. */
object StyleRes {
    /** A full-screen, transparent dialog without a title. */
    @JvmField
    val dialogTheme = R.style.dialog_theme

    /** The same theme, by its resource name. */
    @JvmField
    val dialog_theme = R.style.dialog_theme

    /** The loading dialog's theme: the same full-screen, transparent one. */
    @JvmField
    val loadingDialogStyle = R.style.dialog_theme
}
