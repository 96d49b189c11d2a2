/*
 * A FrameLayout that inflates a help layout into itself when constructed and keeps its message
 * TextView, so callers can set the message by string resource.
 */
package com.cydelor.beautyedit.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cydelor.beautyedit.R;

/***
 *
 * 公用化帮助说明
 *
 */
public class CommonHelpView extends FrameLayout {

    private TextView messageView = null;

    public CommonHelpView(Context context) {
        super(context);
        initView();
    }

    public CommonHelpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.adedit_widget_common_helpview, this);
        messageView = (TextView) findViewById(R.id.helpview_message);
    }

    /**
     * Only call this after construction, since initView is what assigns messageView.
     */
    public void setText(int strResId) {
        messageView.setText(strResId);
    }
}
