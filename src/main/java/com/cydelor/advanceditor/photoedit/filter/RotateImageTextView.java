/*
 * Builds, in code alone, a horizontal row centred in its bounds: a star icon followed by a white
 * text label with a dark shadow. Callers set the label's size and text, read the text back and
 * show or hide the icon.
 */
package com.cydelor.advanceditor.photoedit.filter;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The hint shown over the picture when a filter is chosen: an optional light icon and the name. */
public class RotateImageTextView extends LinearLayout {
    private final ImageView lightIcon;
    private final TextView textView;

    public RotateImageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        lightIcon = new ImageView(context);
        lightIcon.setImageResource(android.R.drawable.star_on);
        textView = new TextView(context);
        textView.setTextColor(0xffffffff);
        // The black shadow (radius 3, one pixel down) keeps the white text visible where the
        // picture behind it is light.
        textView.setShadowLayer(3, 0, 1, 0xff000000);
        // The icon is added first, so in the horizontal row it sits to the left of the text.
        addView(lightIcon);
        addView(textView);
    }

    public void setTextSizeAndTxt(int textSize, String text) {
        // The size is in scaled pixels, so it follows the user's font scale setting.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        textView.setText(text);
    }

    public CharSequence getText() {
        return textView.getText();
    }

    public void setLightIconVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the centred row closes up around the text without an
        // empty gap.
        lightIcon.setVisibility(visible ? VISIBLE : GONE);
    }
}
