/*
 * Shows one web page inside the app, with a title bar, a loading indicator and a network-error
 * panel that has a retry button. onCreate reads the title and address from the launching intent,
 * passes the address through LocalHostConfig, and then initViews wires the controls and starts the
 * load. The WebViewClient callbacks drive the indicator and the panel. Finishing a page hides the
 * indicator, and a load error hides it, swaps in errorPageHtml and shows the panel.
 */
package com.cydelor.subscribe;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydelor.base.net.LocalHostConfig;
import com.cydelor.common.util.NetworkUtil;

public class SettingWebActivity extends Activity {
    private WebView webView;
    private LinearLayout networkErrorLayout;
    private View loadingView;
    private TextView retryButton;
    private ImageView backButton;
    private TextView titleView;
    private String titleText;
    private String url;
    /**
     * Content handed to loadData when a load error is reported, replacing whatever the failed page
     * had rendered.
     */
    private String errorPageHtml = "";

    private void initViews() {
        loadingView = this.findViewById(R.id.loading_image);

        networkErrorLayout = (LinearLayout) this.findViewById(R.id.about_network);
        retryButton = (TextView) this.findViewById(R.id.about_network_error_retry);

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the pressed overlay and hides it again 100 ms later, so the tap flashes
                // whatever the reload does.
                findViewById(R.id.about_network_error_retry_press).setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.about_network_error_retry_press).setVisibility(View.INVISIBLE);
                    }
                }, 100);
                // Connectivity is checked again on each retry. Offline keeps the error panel up;
                // online hides it, shows the indicator and reloads the same url. webView is
                // assigned later in initViews, but a click can only be handled after initViews has
                // returned.
                if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                    networkErrorLayout.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.GONE);
                } else {
                    networkErrorLayout.setVisibility(View.GONE);
                    loadingView.setVisibility(View.VISIBLE);
                    webView.loadUrl(url);
                }
            }
        });

        // Only sets the starting state of the panel and indicator; the page load below starts
        // whether or not the network is available.
        if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            networkErrorLayout.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        } else {
            networkErrorLayout.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
        }
        backButton = (ImageView) this.findViewById(R.id.setting_back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            backButton.setBackgroundResource(R.drawable.ripple_round_preeditor_bg);
        }

        titleView = (TextView) this.findViewById(R.id.web_txt);
        // An empty or missing title leaves whatever text the layout declares.
        if (!TextUtils.isEmpty(titleText)) {
            titleView.setText(titleText);
        }

        webView = (WebView) findViewById(R.id.setting_web);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
        webView.requestFocus();
        // With no cache, every load and retry fetches the page again. The wide viewport with
        // overview mode scales the page to the screen width.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setBlockNetworkImage(false);
        webView.getSettings().setBlockNetworkLoads(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.loadUrl(url);
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Only the default handling runs, so the title bar keeps the text from the intent
                // rather than the page's own title.
                super.onReceivedTitle(view, title);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                loadingView.setVisibility(View.GONE);
                loadingView.clearAnimation();
                Log.e("webdebug", "onPageFinished");
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.e("webdebug", "start");
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                super.onReceivedError(webView, errorCode, description, failingUrl);
                loadingView.setVisibility(View.GONE);
                loadingView.clearAnimation();
                webView.loadData(errorPageHtml, "text/html", "UTF-8");
                networkErrorLayout.setVisibility(View.VISIBLE);
                Log.e("webdebug", "error");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation is loaded in this same WebView and reported as handled, so
                // links open here instead of being handed to another app.
                view.loadUrl(url);
                return true;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_web);
        Intent intent = this.getIntent();
        // Extra "text" is the title and "http" is the address; SubscribeActivity fills both from
        // its config file.
        titleText = intent.getStringExtra("text");
        Log.e("webdebug", titleText + "==mText");
        url = intent.getStringExtra("http");
        // The address goes through LocalHostConfig only when it is present; initViews then loads
        // whatever value results.
        if (url != null) url = LocalHostConfig.INSTANCE.resolve(url);
        initViews();
    }

}
