/*
 * Menu button view inflated from editor_item_main, showing an image with an optional label, a tag
 * icon and a dot. The attribute constructor applies the Item image and text resources.
 * setImagePressed switches between a narrow image-only look and a wider highlighted one that shows
 * the label, and setTypeTag picks the tag icon by numeric code. The tag icon's inflated size is
 * saved so that the small dot of tag 4 can be undone by later tags.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydelor.common.util.DisplayUtil;
import com.cydelor.common.utils.DensityUtil;
import com.cydelor.fxeditor.R;

public class MainItem extends FrameLayout {
    public MainItem(Context context) {
        super(context);
        initViews();
    }

    public MainItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();

        // Attributes that are not set read as 0, and setText(0) then hides the label.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Item);
        int nImage = a.getResourceId(R.styleable.Item_image, 0);
        int nText = a.getResourceId(R.styleable.Item_text, 0);
        setImage(nImage);
        setText(nText);
        a.recycle();
    }

    protected RelativeLayout bgLayout;
    protected ImageView mainImage = null;
    protected ImageView newIcon = null;
    protected ImageView lineImage;
    protected TextView label = null;
    protected View newDot = null;
    /**
     * Tag icon size as inflated; restoreTagSize puts it back after tag 4 shrinks the icon.
     */
    private int tagWidth, tagHeight;

    private void initViews() {
        FrameLayout.inflate(getContext(), R.layout.editor_item_main, this);

        bgLayout = (RelativeLayout) findViewById(R.id.editor_layout);
        mainImage = (ImageView)findViewById(R.id.editor_main_btn_image);
        label = (TextView)findViewById(R.id.editor_main_btn_text);
        newIcon = (ImageView)findViewById(R.id.editor_image_new_icon);
        tagWidth = newIcon.getLayoutParams().width;
        tagHeight = newIcon.getLayoutParams().height;
        lineImage = (ImageView) findViewById(R.id.main_line_iv);
        newDot = findViewById(R.id.editor_new_dot);
    }

    private void restoreTagSize() {
        ViewGroup.LayoutParams lp = newIcon.getLayoutParams();
        lp.width = tagWidth;
        lp.height = tagHeight;
        newIcon.setLayoutParams(lp);
    }

    public void hideNewDot() {
        // findViewById returns null when the layout has no such view, hence the null checks on the
        // dot.
        if (null != newDot) {
            newDot.setVisibility(View.GONE);
        }
    }

    public void showNewDot() {
        if (null != newDot) {
            newDot.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Passed on to the children so their enabled-state drawables and text colors follow the
        // item.
        mainImage.setEnabled(enabled);
        label.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    public void setImage(int nRes)
    {
        mainImage.setImageResource(nRes);
    }
    public void setImagePressed(boolean bPressed){
        mainImage.setActivated(bPressed);
        mainImage.setPressed(bPressed);

        // This needs layout params, so call it only once the item has them, for example after it
        // is added to a parent. Pressed gives 105dp wide with a background and the label shown;
        // released gives 56dp, transparent, label hidden, which also hides text set earlier.
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (bPressed) {
            lp.width = DensityUtil.dp2px(getContext(), 105);
            bgLayout.setBackgroundResource(R.drawable.shape_editor_main_item_bg);
            label.setVisibility(VISIBLE);
        } else {
            lp.width = DensityUtil.dp2px(getContext(), 56);
            bgLayout.setBackgroundColor(0);
            label.setVisibility(GONE);
        }
        setLayoutParams(lp);

    }
    public void setText(int nRes)
    {
        // 0 means no text: the label is hidden, not cleared.
        if(nRes != 0) {
            label.setText(nRes);
            label.setVisibility(VISIBLE);
        } else {
            label.setVisibility(GONE);
        }
    }
    public void setTextColor(ColorStateList color){
        // null keeps the current color.
        if (null != color) {
            label.setTextColor(color);
        }
    }
    public void setText(String str)
    {
        // str must not be null, since isEmpty is called on it; an empty string hides the label.
        if(!str.isEmpty()) {
            label.setText(str);
            label.setVisibility(VISIBLE);
        } else {
            label.setVisibility(GONE);
        }
    }
    public void setTypeTag(int Type) {
        // 1 hides the tag, 2 shows the new image, 4 shows an 8dp red dot, 8 shows the pro image;
        // any other code leaves the tag as it was.
        switch (Type)
        {
            case 1:
                newIcon.setVisibility(GONE);

                break;

            case 2:
                restoreTagSize();
                newIcon.setImageResource(R.drawable.edit_tag_new);
                newIcon.setVisibility(VISIBLE);
                break;
            case 4:
                // This changes the shared params in place, so cases 2 and 8 call restoreTagSize
                // first to get the original size back.
                ViewGroup.LayoutParams lp = newIcon.getLayoutParams();
                lp.width = lp.height = DisplayUtil.dp2px(getContext(), 8);
                newIcon.setLayoutParams(lp);
                newIcon.setImageResource(R.drawable.shape_red_dot);
                newIcon.setVisibility(VISIBLE);
                break;
            case 8:
                restoreTagSize();
                newIcon.setImageResource(R.drawable.edit_tag_pro);
                newIcon.setVisibility(VISIBLE);
                break;
        }
    }
}
