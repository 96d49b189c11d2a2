/*
 * Runs the subscription purchase screen: weekly and annual price buttons, an auto-scrolling strip
 * of images, a restore button, and links to the privacy and service terms. onCreate builds the
 * views, reads the link labels and addresses from an asset config, and starts billing when online.
 * BillingManager then calls onInitFinished, which queries product details on a worker thread and
 * fills in the prices on the main thread. Taps go through purchaseProduct and launchPurchaseFlow,
 * which start nothing until billing is ready and details are loaded. A granted purchase, from a
 * finished flow or found in inventory, marks AppConfig as purchased, returns RESULT_OK and
 * finishes.
 */
package com.cydelor.subscribe;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.firebase.messaging.FirebaseMessaging;
import com.cydelor.common.ads.interstitial.ActionGate;
import analytics.Analytics;
import com.cydelor.advanceditor.editbase.AppConfig;
import com.cydelor.common.util.NetworkUtil;
import com.melnetor.gallery.util.ClickUtil;
import com.cydelor.common.utils.CollectionUtil;
import com.cydelor.common.utils.DensityUtil;
import com.cydelor.subscribe.billing.BillingManager;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import org.json.JSONObject;

/**
 * 订阅界面
 */


public class SubscribeActivity extends Activity implements View.OnClickListener, BillingManager.BillingUpdatesListener {
    private ImageView closeButton;
    private LinearLayout weekPriceLayout;
    private TextView weekPriceText;
    private RelativeLayout annualPriceLayout;
    private TextView annualPriceText;
    private TextView recommendedText;
    private TextView bottomText;
    private RelativeLayout popupLayout;
    private RecyclerView topImageRecycler;
    private TopImageAdapter topImageAdapter;
    private LinearLayoutManager layoutManager;
    /**
     * Latest inventory stored by onQueryInventoryFinished; purchaseProduct reads it to skip skus
     * already owned. It stays null until the first successful query.
     */
    private Purchase.PurchasesResult purchasesResult;
    private String subscribeFrom;
    /**
     * Set by onInitFinished and cleared in onDestroy; launchPurchaseFlow does nothing while it is
     * false.
     */
    private boolean initSuccess;
    /**
     * Shared by both detail queries: it is cleared before each query and then appended to by each
     * response callback.
     */
    private List<SkuDetails> skuDetailsList = new ArrayList<>();
    /**
     * Only the subscription response sets this flag, so an empty in-app response leaves it as it
     * was.
     */
    private boolean skuDetailsLoaded;
    private String trialText;
    private String trialUrl;
    private String privacyText;
    private String privacyUrl;
    /**
     * Public static lists of product ids. Membership decides whether a purchase is granted and
     * which billing type, "subs" or "inapp", a sku is launched with. Only the subscription list
     * gets entries in this class.
     */
    public static ArrayList<String> subscriptionSkus = new ArrayList<>();
    public static ArrayList<String> inAppSkus = new ArrayList<>();
    static {
        subscriptionSkus.add("weekly_premium");
        subscriptionSkus.add("annually_premium");
    }

    /**
     * Drives the auto-scroll of the image strip. It is created at the end of onCreate and set to
     * null in onDestroy, which ends the scroll loop.
     */
    private Handler scrollHandler = null;

    public SubscribeActivity() {
        AppConfig.getInstance();
    }

    /**
     * The null checks let this run before initViews has assigned the layouts.
     */
    private void setPriceLayoutsEnabled(boolean enabled) {
        if (weekPriceLayout != null) {
            weekPriceLayout.setEnabled(enabled);
        }
        if (annualPriceLayout != null) {
            annualPriceLayout.setEnabled(enabled);
        }
    }


    private String getStringByName(String name) {
        // Looks up a string resource by the name given in the config file. An unknown name gives
        // identifier 0, and getString then throws Resources.NotFoundException, which loadConfig
        // catches.
        return getResources().getString(getResources().getIdentifier(name, "string", getPackageName()));
    }

    private String getCurrencySymbol(String currencyCode) {
        // Currency.getInstance throws IllegalArgumentException for a code it does not know. The
        // symbol returned depends on the default locale.
        return Currency.getInstance(currencyCode).getSymbol();
    }


    private void initBilling() {
        // Billing starts only when the network is up. Otherwise no init callback comes,
        // initSuccess stays false and every purchase tap returns early.
        if (NetworkUtil.isNetworkAvailable(SubscribeActivity.this)) {
            BillingManager.getInstance().init(getApplicationContext(), this);
        }
    }

    private void initViews() {
        closeButton = (ImageView) findViewById(R.id.iv_close_subscribe);
        closeButton.setOnClickListener(this);
        weekPriceLayout = (LinearLayout) findViewById(R.id.price_view_of_week_layout);
        weekPriceLayout.setOnClickListener(this);
        weekPriceText = (TextView) findViewById(R.id.tv_week_year);
        // Shrinks the weekly price text to fit its width, trying sizes from 15 sp downward.
        autoFitText(weekPriceText, 15);
        annualPriceLayout = (RelativeLayout) findViewById(R.id.price_view_of_annual_layout);
        annualPriceLayout.setOnClickListener(this);
        annualPriceText = (TextView) findViewById(R.id.tv_subscribe_annual);
        recommendedText = (TextView) findViewById(R.id.tv_recommended);
        bottomText = (TextView) findViewById(R.id.tv_bottom);
        bottomText.setMovementMethod(ScrollingMovementMethod.getInstance());
        findViewById(R.id.restore_purchase_view).setOnClickListener(this);
        findViewById(R.id.privacy_clause_view).setOnClickListener(this);
        findViewById(R.id.trial_clause_view).setOnClickListener(this);

        topImageRecycler = (RecyclerView) findViewById(R.id.top_image_recycleview);
        topImageAdapter = new TopImageAdapter(getBaseContext());
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        topImageRecycler.setLayoutManager(layoutManager);
        topImageRecycler.setAdapter(topImageAdapter);
        // Pausing the auto-scroll while a finger is down lets the user drag the strip, and lifting
        // the finger restarts it. Returning false keeps the RecyclerView's normal touch handling.
        topImageRecycler.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                stopAutoScroll();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                startAutoScroll();
            }
            return false;
        });
        autoFitText((TextView) findViewById(R.id.tv_subscribe_annual_tips), 15);
    }

    private void loadConfig() {

        String productId;
        Intent intent = getIntent();
        // The optional "config" extra names an asset folder. Without it the folder "purchase_file"
        // is used, so the file read is purchase_file/config.json.
        String config = intent.getStringExtra("config");
        if (TextUtils.isEmpty(config)) {
            config = "purchase_file";
        }

        productId = config;

        InputStream is = null;
        InputStreamReader reader = null;
        try {
            is = getAssets().open(productId + "/" + "config.json");
            reader = new InputStreamReader(is);
            // Reads the whole asset into a StringBuilder, 512 characters at a time.
            char[] buff = new char[512];
            int len = 0;
            StringBuilder sb = new StringBuilder();
            while ((len = reader.read(buff)) > 0) {
                sb.append(buff, 0, len);
            }
            JSONObject json = new JSONObject(sb.toString());
            // Each optional section holds textRes, the name of a string resource used as the link
            // label, and http, the page address later handed to SettingWebActivity.
            if (json.has("about_service")) {
                JSONObject jsonObject = new JSONObject(json.get("about_service").toString());
                String textRes = jsonObject.get("textRes").toString();
                trialText = getStringByName(textRes);
                trialUrl = jsonObject.get("http").toString();
            }
            if (json.has("about_privacy")) {
                JSONObject jsonObject = new JSONObject(json.get("about_privacy").toString());
                String textRes = jsonObject.get("textRes").toString();
                privacyText = getStringByName(textRes);
                privacyUrl = jsonObject.get("http").toString();
            }
        } catch (Exception e) {
            // Any failure, such as a missing asset, bad JSON or an unknown resource name, is only
            // printed. Fields not yet read stay null, and the matching link then opens
            // SettingWebActivity with null extras.
            e.printStackTrace();
        } finally {
            // Errors while closing the streams are ignored.
            try {
                if (reader != null) {
                    reader.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (Throwable t) {
            }
        }
    }

    /**
     * 购买记录
     *
     * @param purchase
     */
    private void handlePurchase(Purchase purchase) {
        // Used for purchases reported by onPurchaseFinished; the type is left null.
        grantPurchase(purchase, null);
    }

    private void grantPurchase(Purchase purchase, String type) {
        // Only skus in one of the two static lists are honored, and any other sku is only logged.
        // A match sets the purchased flag in AppConfig and takes the device out of the
        // "IAPtrendUser" messaging topic.
        if (subscriptionSkus.contains(purchase.getSku()) ||
                inAppSkus.contains(purchase.getSku())) {
            AppConfig.getInstance().setPurchased(true);
            if ("subs".equals(type)) {
            } else if ("inapp".equals(type)) {
            }
            FirebaseMessaging.getInstance().unsubscribeFromTopic("IAPtrendUser");
            // The closing step is skipped when the activity is already finishing. It is posted to
            // the UI thread because it touches views and sets the activity result.
            if (!this.isFinishing()) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        setPriceLayoutsEnabled(true);
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }
        } else {
            Log.d("SubscribeActivity", "purchase exception: " + purchase.getSku());
        }
    }

    private void purchaseProduct(String sku) {
        // Skip the purchase if this sku is already owned.
        if (purchasesResult != null) {
            // A null entry is skipped. A match needs both the PURCHASED state and the exact sku,
            // so a purchase of the same sku in any other state does not block a new flow.
            for (Purchase purchase : purchasesResult.getPurchasesList()) {
                if (purchase == null) {
                    continue;
                }
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                        && purchase.getSku().equals(sku)) {
                    Log.d("SubscribeActivity", "purchase.hasPurchased ---> " + sku);
                    return;
                }
            }
        }

        launchPurchaseFlow(sku);
        // The click event is logged even when launchPurchaseFlow returns early.
        Analytics.onEventWithParam(getApplicationContext(), "IAP_purchase_click", "SKU", sku);
    }

    private void autoFitText(final TextView view, final int maxTextSize) {
        // Runs once, just before the view's next draw, when its width is known. If the text
        // measured at the current size is wider than the view, sizes from maxTextSize down to 7 sp
        // are tried until one fits. With maxTextSize 15, a label that first fits at 12 sp ends at
        // 12, and one that never fits is left at 7. Text that already fits keeps its layout size.
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                String text = view.getText().toString();
                int viewWidth = view.getWidth();
                TextPaint paint = view.getPaint();
                float textWidth = paint.measureText(text);
                int curTextSize = maxTextSize;
                if (textWidth > viewWidth) {
                    for (curTextSize = maxTextSize; curTextSize > 6; --curTextSize) {
                        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, curTextSize);
                        paint = view.getPaint();
                        textWidth = paint.measureText(text);
                        if (textWidth <= viewWidth) {
                            break;
                        }
                    }
                }
                // Returning false cancels this draw pass so the resized text is drawn on the next
                // one. The listener removes itself first, so later text changes are not refitted.
                view.invalidate();
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                return false;
            }
        });
    }

    private void updatePrices(List<SkuDetails> skuDetailsList) {
        for (SkuDetails details : skuDetailsList) {
            // Prices arrive in micros: 4990000 micros gives 4.99, which is formatted with the
            // currency symbol into the matching label. A price of zero falls back to a default
            // string.
            float price = details.getPriceAmountMicros() / 1000000f;
            String currencySymbol = getCurrencySymbol(details.getPriceCurrencyCode());
            if ("annually_premium".equals(details.getSku())) {
                if (price > 0) {
                    annualPriceText.setText(
                            String.format(getResources().getString(R.string.subscribe_t1_new_yearly_price), currencySymbol, price));
                } else {
                    annualPriceText.setText(R.string.subscribe_annual_desc_format_default);
                }
            } else if ("weekly_premium".equals(details.getSku())) {
                if (price > 0) {
                    weekPriceText.setText(
                            String.format(getResources().getString(R.string.subscribe_week_desc_format), currencySymbol, price));
                } else {
                    weekPriceText.setText(R.string.subscribe_week_desc_format_default);
                }
            }
        }
    }

    private void startAutoScroll() {
        // Removing pending messages first keeps a single scroll loop, since two loops would double
        // the speed. Each message scrolls 2 px and schedules the next in 10 ms, about 200 px per
        // second.
        if (scrollHandler != null) {
            scrollHandler.removeMessages(0);
            scrollHandler.sendEmptyMessageDelayed(0, 10);
        }
    }

    private void stopAutoScroll() {
        if (scrollHandler != null) {
            scrollHandler.removeMessages(0);
        }
    }

    private void querySkuDetails() {
        // Both queries are started from a worker thread and append to skuDetailsList. Each
        // non-empty response posts updatePrices on the main thread with the whole list so far.
        skuDetailsList.clear();
        DensityUtil.runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                BillingManager.getInstance().querySkuDetails(subscriptionSkus, "subs", new BillingManager.SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(List<SkuDetails> subsDetailsList) {
                        Log.d("SubscribeActivity", "subsDetailsList " + subsDetailsList);
                        if (!CollectionUtil.isEmpty(subsDetailsList)) {
                            skuDetailsList.addAll(subsDetailsList);
                            DensityUtil.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    updatePrices(skuDetailsList);
                                }
                            });
                            // A subscription query that returns nothing marks the details as not
                            // loaded, and launchPurchaseFlow then queries again.
                            skuDetailsLoaded = true;
                        } else {
                            skuDetailsLoaded = false;
                        }
                    }
                });
                BillingManager.getInstance().querySkuDetails(inAppSkus, "inapp", new BillingManager.SkuDetailsResponseListener() {

                    @Override
                    public void onSkuDetailsResponse(List<SkuDetails> inAPPDetailsList) {
                        Log.d("SubscribeActivity", "inAPPDetailsList " + inAPPDetailsList);
                        if (!CollectionUtil.isEmpty(inAPPDetailsList)) {
                            skuDetailsList.addAll(inAPPDetailsList);
                            DensityUtil.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    updatePrices(skuDetailsList);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onQueryInventoryFinished(boolean success, Purchase.PurchasesResult purchasesResult, String type) {
        Log.d("SubscribeActivity", "onQueryInventoryFinished " + success);
        // When PurchaseHelper finds a purchase in a successful inventory, the purchase is
        // acknowledged and passed to grantPurchase, which can finish the screen. The result is
        // then stored for the owned check in purchaseProduct.
        if (success) {
            Log.d("SubscribeActivity", "purchasesResult = " + purchasesResult.getPurchasesList());
            final Purchase purchase = PurchaseHelper.getInstance().findPurchase(purchasesResult);
            if (purchase != null) {
                BillingManager.getInstance().acknowledgePurchase(purchase);
                grantPurchase(purchase, type);
            }
            this.purchasesResult = purchasesResult;
        }
    }

    @Override
    public void onInitFinished(boolean isInitSuccess) {
        initSuccess = isInitSuccess;
        Log.d("SubscribeActivity", "onInitFinished isInitSuccess: " + initSuccess);
        // Product details are only queried after billing reports a successful init.
        if (initSuccess) {
            querySkuDetails();
        }
    }

    @Override
    public void onPurchaseFinished(boolean isSucess, int billingResponseCode, Purchase purchase, String type) {
        Log.d("SubscribeActivity", "onPurchaseFinished: success = " + isSucess + ", purchase = " + purchase);
        // Here we handle purchase result, whatever it's success or failure.
        if (isSucess) {
            // Only a purchase in the PURCHASED state is granted and tracked; any other state is
            // just logged above.
            if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                handlePurchase(purchase);
                Log.d("SubscribeActivity", "purchase.getSku() : " + purchase.getSku());
                Adjust.trackEvent(new AdjustEvent("ADJUST_EVENT_TOKEN"));
                Analytics.onEventWithParam(getApplicationContext(), "IAP_purchase_success", "SKU", purchase.getSku());
            }
        } else {
            // On failure with response code 1, the popup is shown if it exists and is currently
            // hidden.
            if (billingResponseCode == 1 && popupLayout != null && popupLayout.getVisibility()
                    == View.GONE) {
                popupLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void setImmersiveMode() {
        // Applied again in every onResume. From API 19 it hides the status and navigation bars in
        // sticky immersive mode, so a swipe shows them only briefly.
        if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) { // lower api
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.GONE);
        } else if (Build.VERSION.SDK_INT >= 19) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Returns early when ClickUtil.isClickable() is false. While the popup exists and is
        // hidden, a back press only shows it. Otherwise the screen closes, after
        // ActionGate.runAfterAd when it was opened from the main activity, and the close is
        // logged.
        if (!ClickUtil.isClickable()) {
            return;
        }
        if (popupLayout != null && popupLayout.getVisibility() == View.GONE) {
            popupLayout.setVisibility(View.VISIBLE);
        } else {
            if ("subscribe_from_main_activity".equals(subscribeFrom)) {
                ActionGate.getInstance().runAfterAd(this, new Runnable() {
                    @Override
                    public void run() {
                        SubscribeActivity.this.finish();
                    }
                }, 2);
            } else {
                super.onBackPressed();
            }
            Analytics.onEvent(getApplicationContext(), "IAP_close_click");
        }
    }

    @Override
    public void onClick(View view) {
        if (!ClickUtil.isClickable()) {
            return;
        }

        int id = view.getId();
        if (R.id.price_view_of_annual_layout == id) {
            purchaseProduct("annually_premium");
        } else if (R.id.price_view_of_week_layout == id) {
            purchaseProduct("weekly_premium");
        } else if (R.id.iv_close_subscribe == id) {
            // The close button takes the same popup-then-close steps as the back key, but it calls
            // finish() directly instead of the default back handling.
            if (popupLayout != null && popupLayout.getVisibility() == View.GONE) {
                popupLayout.setVisibility(View.VISIBLE);
            } else {
                if ("subscribe_from_main_activity".equals(subscribeFrom)) {
                    ActionGate.getInstance().runAfterAd(this, new Runnable() {
                        @Override
                        public void run() {
                            SubscribeActivity.this.finish();
                        }
                    }, 2);
                } else {
                    finish();
                }
                Analytics.onEvent(getApplicationContext(), "IAP_close_click");
            }
        } else if (id == R.id.restore_purchase_view) {
            BillingManager.getInstance().restorePurchases();
            BillingManager.getInstance().queryPurchases();
        } else if (id == R.id.privacy_clause_view) {
            // Opens the privacy page in SettingWebActivity with the label and address read by
            // loadConfig; the terms branch below does the same with the trial fields.
            Intent privacyIntent = new Intent(getApplicationContext(), SettingWebActivity.class);
            privacyIntent.putExtra("text", privacyText);
            privacyIntent.putExtra("http", privacyUrl);
            startActivity(privacyIntent);

        } else if (id == R.id.trial_clause_view) {
            Intent termsIntent = new Intent(getApplicationContext(), SettingWebActivity.class);
            termsIntent.putExtra("text", trialText);
            termsIntent.putExtra("http", trialUrl);
            startActivity(termsIntent);
        } else if (id == R.id.keep_close_view) {
            // This path hides the popup and closes without going through the ad gate or logging a
            // close.
            if (popupLayout != null) {
                popupLayout.setVisibility(View.GONE);
            }
            finish();
        } else if (id == R.id.keep_try_view) {
            // This goes straight to launchPurchaseFlow, bypassing the owned check and the click
            // event in purchaseProduct.
            launchPurchaseFlow("anually_3_days_free");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fullscreen flag is added before the content view is set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscribe_layout);
        subscribeFrom = getIntent().getStringExtra("subscribe_from");
        ((ViewStub) findViewById(R.id.normal_subscribe_content_layout)).inflate();
        initViews();
        loadConfig();
        initBilling();
        // Created after initViews; touches on the strip before this point find a null handler and
        // do nothing.
        scrollHandler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                topImageRecycler.scrollBy(2, 0);
                if (scrollHandler != null) {
                    scrollHandler.sendEmptyMessageDelayed(0, 10);
                }
            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters this listener from BillingManager. Clearing scrollHandler makes any message
        // still queued the last one, because handleMessage only reposts while the field is
        // non-null.
        BillingManager.getInstance().unregister(this);
        initSuccess = false;
        popupLayout = null;
        scrollHandler = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scrolling stops while the screen is not in the foreground, and onResume restarts it.
        stopAutoScroll();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setImmersiveMode();
        startAutoScroll();
        Analytics.onEvent(getApplicationContext(), "IAP_onresume");
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void launchPurchaseFlow(String sku) {
        // The checks run in this order: network, billing init, loaded details, then a non-null
        // sku. When the details are missing, it queries them again and returns, so the user has to
        // tap again once the prices arrive.
        Log.d("SubscribeActivity", "order: " + sku);

        if (!NetworkUtil.isNetworkAvailable(this)) {
            return;
        }

        if (!initSuccess) {
            return;
        }
        // Sku details not ready yet: query them again instead of purchasing.
        if (!skuDetailsLoaded || CollectionUtil.isEmpty(skuDetailsList)) {
            querySkuDetails();
            return;
        }

        if (sku == null) {
            return;
        }
        SkuDetails targetDetails = null;
        // The details entry is matched ignoring case, but the billing type below is chosen by
        // exact membership in the static lists. For example, "weekly_premium" is in
        // subscriptionSkus and launches as "subs". A sku with no matching details, or in neither
        // list, starts nothing.
        for (SkuDetails details : skuDetailsList) {
            if (details == null) {
                continue;
            }
            if (sku != null && sku.equalsIgnoreCase(details.getSku())) {
                targetDetails = details;
                break;
            }
        }
        if (subscriptionSkus.contains(sku)) {
            if (targetDetails != null) {
                BillingManager.getInstance().launchBillingFlow(this, "subs", targetDetails);
            }
        } else if (inAppSkus.contains(sku)) {
            if (targetDetails != null) {
                BillingManager.getInstance().launchBillingFlow(this, "inapp", targetDetails);
            }
        }
    }
}
