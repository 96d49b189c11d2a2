/*
 * A WebView set up to show ad pages. initSettings, called from every constructor, enables
 * JavaScript and DOM, database and app-cache storage, and uses a wide viewport with overview mode.
 * It also turns off zoom and scroll bars and prefers cached content. A chrome client logs
 * JavaScript console messages. A view client sends every link to an external viewer, cancels on
 * SSL errors and relays page start and finish to an optional PageLoadListener. scrollTo is pinned
 * to the origin.
 */
package com.cydelor.ad.nativead;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cydelor.advanceditor.editbase.util.LogUtil;

public class WebAdView extends WebView {

    private PageLoadListener loadListener;

    public WebAdView(Context context) {
        super(context);
        initSettings();
    }

    public WebAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSettings();
    }

    public WebAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSettings();
    }

    private void initSettings() {
        WebSettings webSettings = getSettings();
        /** 设置是否使用其广泛的首页加载 */
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        webSettings.setSupportZoom(false);
        // 是否显示缩放按钮
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setSaveFormData(true);
        /** 设置是否使用其广泛的首页加载 */
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // 设置支持Dom存储
        webSettings.setDomStorageEnabled(true);
        // 开启 database storage API 功能
        webSettings.setDatabaseEnabled(true);
        // 开启 Application Caches 功能
        webSettings.setAppCacheEnabled(true);
        webSettings.setAllowFileAccess(true);
        // 设置允许 JavaScript 弹窗
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 设置自动加载图片
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        // LOAD_CACHE_ELSE_NETWORK uses a cached copy even when it has expired and only goes to the
        // network when nothing is cached, so an older ad page can keep showing.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        setWebChromeClient(new ConsoleChromeClient());
        // Without this client, link handling and the listener relays below would not run.
        setWebViewClient(new AdWebViewClient());

    }

    @Override public void scrollTo(int x, int y) {
        // Every scroll request is ignored, including scrollBy, because View.scrollBy goes through
        // scrollTo. The content therefore stays at 0,0.
        super.scrollTo(0, 0);
    }

    /**
     * Holds a single listener: a later call replaces the earlier one, and null stops the relays.
     */
    public void setLoadListener(PageLoadListener listener) {
        loadListener = listener;
    }

    public interface PageLoadListener {
        void onPageStarted(WebView view, String url);

        void onPageFinished(WebView view, String url);
    }

    class AdWebViewClient extends WebViewClient {
        /**
         * Returning true stops the WebView from loading the URL itself, so each navigation opens
         * an external ACTION_VIEW handler instead. FLAG_ACTIVITY_NEW_TASK is needed because the
         * view's context may not be an Activity. If no app can handle the URI, the exception is
         * logged and still nothing loads in place.
         */
        @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtil.e("WebAdView : shouldOverrideUrlLoading url = %s", url);
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                view.getContext().startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling aborts the load that hit the certificate error, so that content is not
            // shown.
            handler.cancel();
        }

        @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            LogUtil.e("WebAdView : onPageStarted ");
            //url : web page url
            if (loadListener != null) loadListener.onPageStarted(view, url);
        }

        @Override public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            LogUtil.e("WebAdView : onPageFinished ");
            if (loadListener != null) loadListener.onPageFinished(view, url);
        }
    }

    public class ConsoleChromeClient extends WebChromeClient {

        /**
         * Logs the message and keeps the default handling by returning the superclass result.
         */
        @Override public boolean onConsoleMessage(ConsoleMessage cm) {
            LogUtil.e("====================================onConsoleMessage: start ==========================================");
            LogUtil.e("JS Tag onConsoleMessage: " + cm.message());
            LogUtil.e("====================================onConsoleMessage: end ==========================================");
            return super.onConsoleMessage(cm);
        }

        @Override public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }
    }
}
