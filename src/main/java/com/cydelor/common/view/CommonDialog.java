/*
 * Builds its whole content in code: a LinearLayout that centres one default ProgressBar becomes
 * the dialog's only view.
 */
package com.cydelor.common.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/** The loading dialog: a spinner on a clear background. */
public class CommonDialog extends Dialog {
    public CommonDialog(Context context) {
        super(context);
        LinearLayout root = new LinearLayout(context);
        root.setGravity(Gravity.CENTER);
        root.addView(new ProgressBar(context));
        setContentView(root);
    }
}
