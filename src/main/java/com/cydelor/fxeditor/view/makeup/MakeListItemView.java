/*
 * List cell for one makeup choice, inflated from editor_item_makeup_list, showing a thumbnail, a
 * name, download state and a tinted selection cover. The thumbnail comes from a Bitmap, a resource
 * id or a path loaded with Glide, and each of these setters also tints the cover. The visibility
 * setters accept only View visibility constants. isPressed reports whether the cover is shown, so
 * selection is read through that method.
 */
package com.cydelor.fxeditor.view.makeup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.cydelor.common.utils.bitmap.BitmapServerUtil;
import com.cydelor.fxeditor.R;

public class MakeListItemView extends RelativeLayout {
    private Context context = null;
    private ImageView thumbImage = null;
    private TextView nameText = null;
    protected ImageView selectCover = null;
    private ProgressBar progressBar;
    private ImageView downloadIcon;

    public MakeListItemView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public MakeListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    protected void initViews() {
        RelativeLayout.inflate(context, R.layout.editor_item_makeup_list, this);

        thumbImage = (ImageView) findViewById(R.id.iv_img_show);
        nameText = (TextView) findViewById(R.id.tv_img_name);
        nameText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // -1 repeats the marquee without end, for names too long to fit.
        nameText.setMarqueeRepeatLimit(-1);

        progressBar = findViewById(R.id.progress_download);
        downloadIcon = findViewById(R.id.iv_download);
        selectCover = (ImageView) findViewById(R.id.iv_img_cover);
    }

    @Override
    public boolean isPressed() {
        // Reports selection, not touch: true exactly when the cover is visible.
        return selectCover.getVisibility() == View.VISIBLE;
    }

    public void setDownIconVisible(int visible) {
        // Any value other than VISIBLE, INVISIBLE or GONE falls back to GONE; for example, 1 hides
        // the icon.
        if (visible == View.VISIBLE || visible == View.INVISIBLE || visible == View.GONE) {
            downloadIcon.setVisibility(visible);
        } else {
            downloadIcon.setVisibility(View.GONE);
        }
    }

    public void setImgTag(String uriStr) {
        // Stored under the img_uri key, apart from the view's plain tag.
        thumbImage.setTag(R.id.img_uri, uriStr);
    }

    public void setMakeUpName(String makeUpName) {
        nameText.setText(makeUpName);
    }

    public void setMakeUpThumb(Bitmap stream) {
        // A null bitmap returns at once, leaving both the thumbnail and the cover color as they
        // were.
        if (null == stream) {
            return;
        }
        thumbImage.setImageBitmap(stream);
        int tintColor = Color.parseColor("#f65c78");
        // Keeps the RGB of #f65c78 and replaces its alpha with 0xcc (204 of 255, about 80%
        // opaque), giving 0xCCF65C78.
        int newColor = (tintColor & 0x00ffffff) | (0xcc << 24);
        selectCover.setBackgroundColor(newColor);
    }

    public void setMakeupThumb(int nSmallRes) {
        thumbImage.setImageResource(nSmallRes);
        int tintColor = Color.parseColor("#f65c78");
        int newColor = (tintColor & 0x00ffffff) | (0xcc << 24);
        selectCover.setBackgroundColor(newColor);
    }

    public void setMakeUp(int nRes) {

    }

    public void setProgressDownloadVisible(int visible) {
        // Same rule as setDownIconVisible: a value that is not a visibility constant hides the
        // bar.
        if (visible == View.VISIBLE || visible == View.INVISIBLE || visible == View.GONE) {
            progressBar.setVisibility(visible);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    public void setSelCover() {
        // Only shows the cover; no method in this class hides it again.
        selectCover.setVisibility(View.VISIBLE);
    }

    public void setTagImageResource(int res) {
        downloadIcon.setImageResource(res);
    }

    public void setMakeUpThumb(String url) {
        // A null or empty url returns without loading anything or tinting the cover.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String realPath = BitmapServerUtil.resolvePath(url, context);
        RequestOptions requestOptions = new RequestOptions()
                .placeholder(R.drawable.ic_loadbmp_default);
        // Glide loads asynchronously and shows the placeholder until then; the cover is tinted
        // right away, without waiting for the image.
        Glide.with(context).load(realPath).apply(requestOptions).into(thumbImage);
        int tintColor = Color.parseColor("#f65c78");
        int newColor = (tintColor & 0x00ffffff) | (0xcc << 24);
        selectCover.setBackgroundColor(newColor);
    }
}
