/*
 * A plain dialog showing one fixed tutorial text, centred; tapping the text dismisses it. The
 * feature type is kept for subclasses, pause and resume only flip a flag, and destroy dismisses
 * the dialog only if it is showing.
 */
package com.cydelor.beautyedit.manual.course;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.cydelor.beautyedit.R;

/** The tutorial of a manual beauty tool, shown in a dialog; a tap closes it. */
public class CourseDialog extends Dialog {
    protected final int featureType;
    private boolean paused;

    public CourseDialog(Context context, int featureType) {
        super(context);
        this.featureType = featureType;
        TextView text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        // The padding is in pixels, not dp.
        text.setPadding(48, 48, 48, 48);
        text.setText(R.string.adedit_editbeauty_manual2auto_lint);
        text.setOnClickListener(v -> dismiss());
        setContentView(text);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }

    public void destroy() {
        // Dismiss only when showing, so destroy can be called at any time.
        if (isShowing()) {
            dismiss();
        }
    }
}
