package com.cydelor.advanceditor.photoedit.stamp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.cydelor.advanceditor.photoedit.R;

/** The short course on erasing parts of a stamp. */
public class EraserCourseDialog extends Dialog {
    private boolean hiddenByPause;

    public EraserCourseDialog(Context context) {
        super(context);
        TextView text = new TextView(context);
        text.setPadding(48, 48, 48, 48);
        text.setText(R.string.adedit_stamp_eraser_course);
        setContentView(text);
        setCanceledOnTouchOutside(true);
    }

    /** Hides the course while the editor is paused; resume shows it again. */
    public void pause() {
        if (isShowing()) {
            hiddenByPause = true;
            hide();
        }
    }

    public void resume() {
        if (hiddenByPause) {
            hiddenByPause = false;
            show();
        }
    }
}
