/*
 * Submenu button view inflated from editor_item_sub, with an image, a label, a tag icon, a divider
 * line and a used-state dot. It handles image, text, enabled state and tags the way MainItem does,
 * but pressing only changes the image's pressed and activated state, not its size or background.
 * Callers switch the line and the used dot for each item.
 */
package com.cydelor.fxeditor.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydelor.common.util.DisplayUtil;
import com.cydelor.fxeditor.R;

public class SubItem extends FrameLayout {
    public SubItem(Context context) {
        super(context);
        initViews();
    }

    public SubItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
        // Attributes that are not set give 0, so setText hides the label.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Item);
        int nImage = a.getResourceId(R.styleable.Item_image, 0);
        int nText = a.getResourceId(R.styleable.Item_text, 0);
        setImage(nImage);
        setText(nText);
        a.recycle();
    }

    protected ImageView lineImage = null;
    protected ImageView mainImage = null;
    protected ImageView newIcon = null;
    protected TextView label = null;
    protected ImageView usedDot = null;
    protected View newDot;

    private void initViews() {
        FrameLayout.inflate(getContext(), R.layout.editor_item_sub, this);

        mainImage = (ImageView)findViewById(R.id.editor_main_btn_image);
        label = (TextView)findViewById(R.id.editor_main_btn_text);
        newIcon = (ImageView)findViewById(R.id.editor_image_new_icon);
        lineImage = (ImageView) findViewById(R.id.main_line_iv);
        usedDot = (ImageView)findViewById(R.id.editor_used_dot);
        newDot = findViewById(R.id.editor_new_dot);

    }

    public void hideLine() {
        lineImage.setVisibility(GONE);
    }
    public void showLine() {
        lineImage.setVisibility(VISIBLE);
    }
    public void setDotColor(int nRes)
    {
        // Takes a drawable resource id, not a color value.
        usedDot.setImageResource(nRes);
    }
    @Override
    public void setEnabled(boolean enabled) {
        mainImage.setEnabled(enabled);
        label.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    public void setImage(int nRes)
    {
        mainImage.setImageResource(nRes);
    }
    /**
     * Only the image state changes; size, background and label stay as they are.
     */
    public void setImagePressed(boolean bPressed){
        mainImage.setActivated(bPressed);
        mainImage.setPressed(bPressed);
    }
    public void setText(int nRes)
    {
        // 0 hides the label instead of clearing its text.
        if(nRes != 0) {
            label.setText(nRes);
            label.setVisibility(VISIBLE);
        } else {
            label.setVisibility(GONE);
        }
    }
    public void setTextColor(ColorStateList color){
        if (null != color) {
            label.setTextColor(color);
        }
    }
    public void setText(String str)
    {
        // A null str throws on isEmpty; an empty one hides the label.
        if(!str.isEmpty()) {
            label.setText(str);
            label.setVisibility(VISIBLE);
        } else {
            label.setVisibility(GONE);
        }
    }
    public void setTypeTag(int Type) {
        // Codes other than 1, 2, 4 and 8 leave the tag as it was.
        switch (Type)
        {
            case 1:
                newIcon.setVisibility(GONE);
                break;
            case 2:
                newIcon.setImageResource(R.drawable.edit_tag_new);
                newIcon.setVisibility(VISIBLE);
                break;
            case 4:
                // No size is restored in this class: once tag 4 sets the icon to 8dp square, a
                // later tag 2 or 8 shows its image at that size.
                ViewGroup.LayoutParams lp = newIcon.getLayoutParams();
                lp.width = lp.height = DisplayUtil.dp2px(getContext(), 8);
                newIcon.setLayoutParams(lp);
                newIcon.setImageResource(R.drawable.shape_red_dot);
                newIcon.setVisibility(VISIBLE);
                break;
            case 8:
                newIcon.setImageResource(R.drawable.edit_tag_pro);
                newIcon.setVisibility(VISIBLE);
                break;
        }

    }


    public void setUsedDot(boolean used) {
        // INVISIBLE keeps the dot's space, so items line up whether they are used or not.
        usedDot.setVisibility(used ? VISIBLE : INVISIBLE);
    }
}
