/*
 * Displays one makeup list entry: a thumbnail, a name label, a download icon, a download progress
 * bar and a cover overlay, all found in initViews. Both constructors call initViews, so every
 * setter can rely on these child views. Showing the cover marks the item as selected; isPressed
 * reports that state. The thumbnail can come from a bitmap, a drawable resource or a name resolved
 * to a local path that Glide loads.
 */
package com.cydelor.beautyedit.makeup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.cydelor.beautyedit.R;
import com.cydelor.common.utils.bitmap.BitmapServerUtil;

/**
 * {@link RelativeLayout} that represents an item in the built-in
 * makeup. It shows a makeup thumbnail, and a name label, and a download
 * progress bar.
 */
public class MakeListItemView extends RelativeLayout {
	/**
	 * Kept for inflating the layout and for Glide loads.
	 */
	private Context context = null;
	private ImageView thumbView = null;
	private TextView nameView = null;
	private View nameLayout = null;
	private ProgressBar progressDownload;
    private ImageView downloadIcon;
	/**
	 * Protected so subclasses can reach the selection overlay.
	 */
	protected ImageView coverView = null;

	public MakeListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();
	}

	public MakeListItemView(Context context) {
		super(context);
		this.context = context;
		initViews();
	}
	/**
	 * Clears the selected state; isPressed then returns false.
	 */
	public void hideCover(){
		coverView.setVisibility(GONE);
	}

	/**
	 * Inflates with this view as root, so the ids are found among its own children; a marquee
	 * repeat limit of -1 repeats the name scroll indefinitely.
	 */
	protected void initViews() {
		inflate(context, R.layout.adedit_editor_item_makeup_list, this);
		thumbView = (ImageView) findViewById(R.id.iv_img_show);
		nameLayout = findViewById(R.id.layout_img_name);
		nameView = (TextView) findViewById(R.id.tv_img_name);
		nameView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		nameView.setMarqueeRepeatLimit(-1);
		progressDownload = (ProgressBar) findViewById(R.id.progress_download);
        downloadIcon = (ImageView) findViewById(R.id.iv_download);
        coverView = (ImageView)findViewById(R.id.iv_img_cover);
	}

	/**
	 * Passed straight to the progress bar, whose range comes from the layout.
	 */
	public void setDownloadProgress(int value) {
		progressDownload.setProgress(value);
	}

	@Override
	public boolean isPressed() {
		// Pressed state follows the cover overlay, so a selected item reads as pressed even
		// without a touch.
		return coverView.getVisibility()==VISIBLE;
	}

    /**
     * Any value other than the three visibility constants falls back to GONE; for example 5 hides
     * the icon.
     */
    public void setDownIconVisible(int visible) {
        if (visible == VISIBLE || visible == INVISIBLE || visible == GONE) {
            downloadIcon.setVisibility(visible);
        } else {
            downloadIcon.setVisibility(GONE);
        }
    }

	public void setMakeUp(int index) {

	}

	public void setMakeUpName(String nameString) {
		nameView.setText(nameString);
	}

	public void setMakeUpNameTextColor(int color) {
	    nameView.setTextColor(color);
    }

	public void setMakeUpThumb(Bitmap bitmap) {
		// A null bitmap is ignored and the previous thumbnail stays.
		if (null == bitmap) {
			return;
		}

		thumbView.setImageBitmap(bitmap);

		int color = Color.parseColor("#f65c78");
	}

    public void setMakeupThumb(int resource) {

        thumbView.setImageResource(resource);

        int color = Color.parseColor("#f65c78");
    }

    public void setNameLayoutBg(int color) {
        // mutate lets this item recolour its background without changing others that share the
        // drawable; the background must be a GradientDrawable or the cast throws.
        GradientDrawable background = (GradientDrawable)nameLayout.getBackground().mutate();
        background.setColor(color);
        nameLayout.setBackground(background);
    }

	/**
	 * Same fallback as the download icon: unknown values hide the bar.
	 */
	public void setProgressDownloadVisible(int visible) {
        if (visible == VISIBLE || visible == INVISIBLE || visible == GONE) {
            progressDownload.setVisibility(visible);
        } else {
            progressDownload.setVisibility(GONE);
        }
	}

    public void setSelCover() {
        coverView.setVisibility(VISIBLE);
    }

	/**
	 * Replaces the image of the download icon view.
	 */
	public void setTagImageResource(int resId) {
		downloadIcon.setImageResource(resId);
	}


	public void setMakeUpThumb(String thumbName) {
		// A null or empty name leaves the current thumbnail unchanged.
		if (TextUtils.isEmpty(thumbName)) {
			return;
		}

        // The name is turned into a local path; Glide loads it asynchronously and shows the
        // default placeholder meanwhile.
        String localBitPath = BitmapServerUtil.resolvePath(thumbName, context);


		Glide.with(context).load(localBitPath).apply(
				new RequestOptions().placeholder(R.drawable.adedit_ic_loadbmp_default))
                .into(thumbView);

		int color = Color.parseColor("#f65c78");
	}
}
