/*
 * Builds a dialog in code: an edit field filled with the given text, above an OK button. Pressing
 * OK passes the field's current text to the listener, if one is set, and then closes the dialog.
 */
package com.cydelor.advanceditor.photoedit.font;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cydelor.advanceditor.photoedit.R;

/** Asks for the text to place on the picture; OK hands it on. */
public class TextEditDialog extends Dialog {

    public interface OnTextSaveListener {
        void onTextSaved(String text);
    }

    private final EditText input;
    private OnTextSaveListener listener;

    public TextEditDialog(Context context, String text) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        input = new EditText(context);
        input.setText(text);
        layout.addView(input);
        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        // The listener is read when OK is clicked, so setOnTextSaveListener may be called after
        // construction, or even after the dialog is shown.
        ok.setOnClickListener(v -> {
            if (listener != null) {
                listener.onTextSaved(input.getText().toString());
            }
            // Runs whether or not a listener is set, so OK always closes the dialog.
            dismiss();
        });
        layout.addView(ok);
        setTitle(R.string.adedit_adv_editor_text_add);
        setContentView(layout);
    }

    public void setOnTextSaveListener(OnTextSaveListener listener) {
        this.listener = listener;
    }
}
