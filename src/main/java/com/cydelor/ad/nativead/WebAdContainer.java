/*
 * Stacks a placeholder image under a WebAdView and switches which one is visible as a page loads.
 * The container registers itself as the web view's load listener. When a page starts, the web view
 * is hidden and the placeholder shown; when it finishes, the two swap back.
 */
package com.cydelor.ad.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cydelor.R;

public class WebAdContainer extends FrameLayout implements WebAdView.PageLoadListener {

    private WebAdView webView;
    private ImageView placeholderImage;

    public WebAdContainer(Context context) {
        super(context);
        initViews(context);
    }

    public WebAdContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public WebAdContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Every constructor calls this. The placeholder is added first so that the web view, added
     * second, is drawn above it.
     */
    private void initViews(Context context) {
        placeholderImage = new ImageView(context);
        placeholderImage.setScaleType(ImageView.ScaleType.FIT_XY);
        // FIT_XY stretches the drawable to fill the container, ignoring its aspect ratio.
        placeholderImage.setImageResource(R.drawable.image);
        addView(placeholderImage);

        webView = new WebAdView(context);
        webView.setLoadListener(this);
        addView(webView);
    }

    /**
     * Hides the web view for the whole load so a half-rendered page is never shown. The
     * placeholder covers the area until onPageFinished.
     */
    @Override public void onPageStarted(WebView view, String url) {
        if (webView != null) {
            webView.setVisibility(View.GONE);
        }

        if (placeholderImage != null) {
            placeholderImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the page and hides the placeholder, undoing what onPageStarted did.
     */
    @Override public void onPageFinished(WebView view, String url) {
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
        }

        if (placeholderImage != null) {
            placeholderImage.setVisibility(View.GONE);
        }
    }
}
