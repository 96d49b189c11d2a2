/*
 * Builds a category tab button in code: a bold, single-line, centred title that fills the frame,
 * and an 8dp red dot pinned to the top-right corner that starts hidden. setSelected changes the
 * title's selected state, its typeface and the frame background together, so the text colour
 * selector and the background move as one. updateRedDot shows or hides the dot. When a key prefix
 * was given through setNewTagSp and the visibility actually changes, it also stores the new state
 * with SpUtil.putBoolean under that prefix plus "_enable".
 */
package com.cydelor.store.ui.wideget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cydelor.common.util.DisplayUtil;
import com.cydelor.advanceditor.editbase.util.SpUtil;
import com.cydelor.store.R;

public class ShopCategoryButton extends FrameLayout {

    private TextView titleView = null;
    private View selectedLine = null;
    private View redDot = null;
    /**
     * Key prefix for the stored red-dot state; while it is null, updateRedDot changes only the
     * visibility and writes nothing.
     */
    String newTagKeyPrefix = null;
    String newTagValue = null;

    public ShopCategoryButton(@NonNull Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        titleView = new TextView(getContext());
        selectedLine = new View(getContext());

        // A colour state list, so the text colour follows the title's selected flag set in
        // setSelected rather than being assigned per state here.
        titleView.setTextColor(getResources().getColorStateList(R.color.color_shop_category_txt_selector));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));        // 字号用粗体
        titleView.setSingleLine();

        // 12dp on each side; with single-line and END ellipsize, a name wider than the button
        // minus this padding is cut with an ellipsis.
        final int hPadding = DisplayUtil.dp2px(getContext(), 12);
        titleView.setPadding(hPadding, 0, hPadding, 0);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        selectedLine.setBackgroundColor(Color.parseColor("#404040"));

        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        titleParams.gravity = Gravity.CENTER;
        addView(titleView, titleParams);

        // Layout for the selection line; the line itself is never attached
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DisplayUtil.dp2px(getContext(), 70.5f), DisplayUtil.dp2px(getContext(), 2f));
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;

        redDot = new View(getContext());
        redDot.setBackgroundResource(R.drawable.shape_red_dot);
        params = new FrameLayout.LayoutParams(DisplayUtil.dp2px(getContext(), 8), DisplayUtil.dp2px(getContext(), 8));
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        // Both margins are 8dp, so the 8x8dp dot sits 8dp in from the top and right edges.
        params.rightMargin = params.topMargin = DisplayUtil.dp2px(getContext(), 8);
        addView(redDot, params);
        redDot.setVisibility(View.GONE);
    }

    public void updateRedDot(boolean enable) {
        // The visibility is read before it changes so the flag is written only on a real
        // transition: updateRedDot(true) on a dot that is already visible writes nothing.
        boolean isVisiable = redDot.getVisibility() == View.VISIBLE;

        if (enable != isVisiable) {
            if (newTagKeyPrefix != null) {
                SpUtil.putBoolean(getContext(), newTagKeyPrefix + "_enable", enable);
            }
        }

        redDot.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    public void clearNewTag() {
        if (redDot.getVisibility() == VISIBLE) {
            String keyPrefix = newTagKeyPrefix;
        }
    }

    /**
     * Only records the values; they take effect on the next updateRedDot call, so callers set them
     * before updating the dot.
     */
    public void setNewTagSp(String keyPrefix, String value) {
        newTagValue = value;
        newTagKeyPrefix = keyPrefix;
    }

    /**
     * Delegates with defStyleAttr 0 to the three-argument constructor, so each constructor path
     * runs initViews exactly once.
     */
    public ShopCategoryButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShopCategoryButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Updates the title and background only; super.setSelected is not called, so the frame's own
     * selected flag is left as it was.
     */
    @Override
    public void setSelected(boolean selected) {
        if (selectedLine != null) {
            selectedLine.setVisibility(selected ? View.VISIBLE : View.GONE);
        }

        if (titleView != null) {
            titleView.setSelected(selected);
        }

        // 选中字号用粗体
        titleView.setTypeface(Typeface.defaultFromStyle(selected ? Typeface.BOLD : Typeface.NORMAL));

        if (selected) {
            this.setBackgroundResource(R.drawable.shape_shop_catgory_button_bg_selected);
        } else {
            this.setBackgroundResource(R.drawable.shape_shop_catgory_button_bg_nor);
        }
    }

    public void setText(int textId) {
        if (titleView != null) {
            titleView.setText(textId);
        }
    }

    public void setText(String text) {
        if (titleView != null) {
            titleView.setText(text);
        }
    }
}
