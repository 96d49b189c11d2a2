/*
 * Builds the editor's two-button dialogs from one layout. build sets up the view and fills in the
 * texts, and bind makes a button dismiss the dialog and then call its listener. The public methods
 * choose whether both buttons get wired this way and whether the dialog is shown at once.
 */
package com.cydelor.advanceditor.editbase.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.cydelor.advanceditor.editbase.R;

/** The confirm and ask dialogs of the editor: a message, a confirm and a cancel button. */
public class DialogUtil {

    private static Dialog build(Context context, String message, String yes, String no) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.adedit_dialog_confirm);
        TextView text = dialog.findViewById(R.id.alter_dialog_main_text);
        TextView confirm = dialog.findViewById(R.id.alter_dialog_confirm);
        TextView cancel = dialog.findViewById(R.id.alter_dialog_cancel);
        // A null or empty text leaves the text the layout already has, so callers pass null to
        // keep the default message and labels.
        if (!TextUtils.isEmpty(message)) {
            text.setText(message);
        }
        if (!TextUtils.isEmpty(yes)) {
            confirm.setText(yes);
        }
        if (!TextUtils.isEmpty(no)) {
            cancel.setText(no);
        }
        return dialog;
    }

    private static void bind(final Dialog dialog, int id, final View.OnClickListener listener) {
        // The dialog is dismissed before the listener runs, so the listener always sees it closed.
        // A null listener makes a button that only closes the dialog.
        dialog.findViewById(id).setOnClickListener(v -> {
            dialog.dismiss();
            if (listener != null) {
                listener.onClick(v);
            }
        });
    }

    /** A dialog whose buttons close it and then run their listener. */
    public static Dialog createConfirmDialog(Context context, String message, String yes, String no,
                                             View.OnClickListener onYes, View.OnClickListener onNo) {
        Dialog dialog = build(context, message, yes, no);
        bind(dialog, R.id.alter_dialog_confirm, onYes);
        bind(dialog, R.id.alter_dialog_cancel, onNo);
        return dialog;
    }

    /** A dialog whose buttons the caller wires itself. */
    public static Dialog createAskDialog(Context context, String message, String yes, String no) {
        // No click listener is set on either button here; the caller sets them itself through the
        // dialog's views.
        return build(context, message, yes, no);
    }

    public static Dialog showConfirmDialog(Context context, String message,
                                           View.OnClickListener onYes, View.OnClickListener onNo) {
        // Null button texts keep the layout's own confirm and cancel labels.
        Dialog dialog = createConfirmDialog(context, message, null, null, onYes, onNo);
        // Shown before it is returned, so the caller only keeps the handle, for example to dismiss
        // it from elsewhere.
        dialog.show();
        return dialog;
    }
}
