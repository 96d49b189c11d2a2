package com.cydelor.fxeditor.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.cydelor.fxeditor.R;

/** Dialogs of the sticker editor. */
public class DialogUtils {
    /** Asks to delete the chosen stickers; confirming runs onConfirm. */
    public static Dialog createConfirmDialog(Context context, final Runnable onConfirm) {
        return new AlertDialog.Builder(context)
                .setMessage(R.string.sticker_delete_confirm)
                .setPositiveButton(R.string.dialog_str_yes, (d, w) -> onConfirm.run())
                .setNegativeButton(R.string.dialog_str_no, null)
                .create();
    }
}
