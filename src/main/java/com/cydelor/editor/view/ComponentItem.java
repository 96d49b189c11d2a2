/*
 * A button-like item built from an icon, a label and a background container, all inflated from a
 * layout. The attribute constructor fills the icon and label from resource ids. When pressed, it
 * widens to 125 dp, shows the container background and shows the label. When unpressed, it narrows
 * to 66 dp, clears the background and hides the label.
 */
package com.cydelor.editor.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydelor.common.utils.DensityUtil;
import com.cydelor.fxeditor.R;

public class ComponentItem extends FrameLayout {
    protected ImageView imageView = null;
    protected TextView textView = null;
    protected RelativeLayout container;

    public ComponentItem(Context context) {
        super(context);
        initViews();
    }

    public ComponentItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();

        // Attributes are read after initViews because setImage and setText write into the inflated
        // child views.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.Item);
        // A missing attribute yields 0, and setText then hides the label.
        int imageResId = typedArray.getResourceId(R.styleable.Item_image, 0);
        int textResId = typedArray.getResourceId(R.styleable.Item_text, 0);
        setImage(imageResId);
        setText(textResId);

        typedArray.recycle();
    }

    private void initViews() {
        FrameLayout.inflate(getContext(), R.layout.editor_item_component, this);
        container = (RelativeLayout) findViewById(R.id.editor_layout);
        imageView = (ImageView) findViewById(R.id.editor_main_btn_image);
        textView = (TextView) findViewById(R.id.editor_main_btn_text);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The enabled state is passed to the icon and label as well as to this frame.
        imageView.setEnabled(enabled);
        textView.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    public void setImage(int imageId) {
        imageView.setImageResource(imageId);
    }

    public void setImagePressed(boolean pressed) {
        imageView.setActivated(pressed);
        imageView.setPressed(pressed);
        // getLayoutParams is null until the item has been added to a parent, so call this only
        // after that.
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (pressed) {
            lp.width = DensityUtil.dp2px(getContext(), 125);
            container.setBackgroundResource(R.drawable.shape_edit_component_item_bg);
            textView.setVisibility(VISIBLE);
        } else {
            lp.width = DensityUtil.dp2px(getContext(), 66);
            container.setBackgroundColor(Color.TRANSPARENT);
            textView.setVisibility(GONE);
        }

        setLayoutParams(lp);
    }

    public void setText(int textId) {
        // Resource id 0 means no text, so the label is hidden.
        if (textId != 0) {
            textView.setText(textId);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(GONE);
        }
    }
    
    public void setTextColor(ColorStateList colors) {
	    if (null != colors) {
		    textView.setTextColor(colors);
	    }
    }

    public void setText(String text) {
        // An empty string hides the label; text must not be null.
        if (!text.isEmpty()) {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(GONE);
        }
    }
}
