/*
 * Shows the image being shared and hands its file path and content Uri to a ShareOverlayView,
 * which reports the user's pick back through returnHandler. onCreate resolves the Uri, decodes a
 * preview bitmap, reads the caller type from the intent, builds the views and only then shows the
 * ad into the layouts that initViews found. Each way out sets RESULT_OK with either a
 * "shareActivityReturnType" code or a "toback" target, then finishes. On first start a one-time
 * demo scroll of the share list is shown, guarded by a flag in SharedPreferences, and onDestroy
 * resets the overlay, recycles the preview and destroys the same ad slot.
 */
package com.cydelor.fxeditor.share;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.FileProvider;

import com.melnetor.selfie.route.Activity;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.cydelor.advanceditor.editbase.view.roundedImageView.RoundedImageView;
import com.cydelor.common.ads.manager.AdManager;
import com.cydelor.common.ads.interstitial.ActionGate;
import analytics.Analytics;
import com.cydelor.common.event.EventMessage;
import com.cydelor.common.photoeditor.BaseActivity;
import com.cydelor.common.util.BitmapUtil;
import com.cydelor.fxeditor.R;
import com.cydelor.share.tracker.ShareTracker;
import com.cydelor.share.ui.widget.ShareOverlayView;

import org.greenrobot.eventbus.EventBus;

import java.io.File;

/**
 * 分享入口
 */
@Activity(path = "share")
public class ShareActivity extends BaseActivity implements View.OnClickListener {
    /**
     * 分享初始图
     */
    private Bitmap imageBitmap;

    /**
     * 分享图片路径
     */
    private String imagePath;

    ImageView cameraImage;
    ImageView backImage;
    ShareOverlayView overlayView;
    CallbackManager callbackManager;

    /**
     * 分享图片Uri
     */
    private Uri shareUri;

    private RoundedImageView imageView;

    /**
     * Makes onStart run the demo-scroll check once per activity instance, not on every return from
     * the background.
     */
    boolean firstStart = true;

    /**
     * Read from "shareActivityCallFromCollage" with a default of 1 and passed unchanged to the
     * overlay's setFromActivity.
     */
    private int callFromCollage;

    /**
     * 广告
     */
    private AdManager adManager;
    private RelativeLayout adLayout;
    private RelativeLayout defaultAdLayout;

    /**
     * Set in initViews from "share_from_activity" (default 1); it picks which path the camera
     * button takes in onClick.
     */
    private int fromActivity = 1;

    private boolean firstResume = true;

    @Override
    protected boolean isLtrForced() {
        return false;
    }

    @Override
    public boolean isImmersiveEnabled() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialised before the CallbackManager is created, and onActivityResult later
        // forwards every result to that manager first.
        FacebookSdk.sdkInitialize(getApplicationContext());

        /*
         * 初始化Facebook
         */
        callbackManager = CallbackManager.Factory.create();
        setContentView(R.layout.activity_share);

        shareUri = getIntent().getData();
        imagePath = getIntent().getStringExtra("shareImagePath");

        if (shareUri == null && !TextUtils.isEmpty(imagePath)) {
            shareUri = Uri.fromFile(new File(imagePath));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                File file = new File(imagePath);
                shareUri = FileProvider.getUriForFile(
                        getApplicationContext(), getPackageName() + ".provider", file);
            }
        }
        // The preview is always decoded from imagePath, even when the Uri came from intent data,
        // so it can be null; initViews only shows it when it is non-null and not recycled.
        imageBitmap = BitmapUtil.decodeBitmap(imagePath, 600, 600);
        ParamLogger.putString("path", imagePath);

        callFromCollage = getIntent().getIntExtra("shareActivityCallFromCollage", 1);

        adManager = AdManager.getInstance(getApplicationContext());
        // Must run before showAd, because adLayout and defaultAdLayout are only assigned inside
        // initViews and would still be null otherwise.
        initViews();
        /*
         * 显示广告
         */
        adManager.showAd(759, adLayout, defaultAdLayout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        overlayView.reset();
        if (imageBitmap != null && !imageBitmap.isRecycled()) {
            imageBitmap.recycle();
            imageBitmap = null;
        }

        // Uses the same slot id, 759, that onCreate passed to showAd.
        adManager.destroyAd(759);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ShareTracker.onShareResume();

        if (firstResume) {
            firstResume = false;
        }

        Analytics.onEvent(getApplicationContext(), "share_onresume");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 如果是第一次启动
        if (firstStart) {
            firstStart = false;
            scrollOnFirstStart();
        }
    }

    // 分享列表只自动滚动演示一次
    private void scrollOnFirstStart() {
        // The flag outlives the activity. It is written as 1 on every call, so the demo scroll
        // plays only while the stored value is still the default 0.
        SharedPreferences sharedPreferences = getSharedPreferences("share_scroll", MODE_PRIVATE);
        int scroll = sharedPreferences.getInt("isScroll", 0);

        if (scroll == 0) {
            autoScrollOverlay();
        }

        sharedPreferences.edit().putInt("isScroll", 1).apply();
    }

    /**
     * 分享列表先滚到末尾，再滚回开头
     */
    private void autoScrollOverlay() {
        // The two posts run about 700 ms apart: at 800 ms the list scrolls toward its end, and at
        // 1500 ms it scrolls back to position 0.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                overlayView.recyclerView.smoothScrollToPosition(overlayView.adapter.getItemCount());
            }
        }, 800);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                overlayView.recyclerView.smoothScrollToPosition(0);
            }
        }, 1500);
    }

    /**
     * Codes 0 to 6 and 8 finish with the code in "shareActivityReturnType". For example, what = 5,
     * posted by onActivityResult for request 4931, yields a result extra of 5. Code 7 and any
     * other value fall through to the default handling and leave the activity open.
     */
    private Handler returnHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Intent intent = new Intent();
            switch (msg.what) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 8:
                    intent.putExtra("shareActivityReturnType", msg.what);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    @SuppressLint("SetTextI18n")
    private void initViews() {
        backImage = findViewById(R.id.share_back_image);
        cameraImage = findViewById(R.id.share_camera_image);

        overlayView = findViewById(R.id.share_overlay_view);
        // 初始化控件
        overlayView.setFromActivity(callFromCollage);
        overlayView.setReturnHandler(returnHandler);
        overlayView.setShareInfo(imagePath, shareUri);

        imageView = findViewById(R.id.share_image_view);
        if (imageBitmap != null && !imageBitmap.isRecycled()) {
            imageView.setImageBitmap(imageBitmap);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            backImage.setBackgroundResource(R.drawable.ripple_round_preeditor_bg);
            cameraImage.setBackgroundResource(R.drawable.ripple_round_preeditor_bg);
        }

        fromActivity = getIntent().getIntExtra("share_from_activity", 1);

        cameraImage.setOnClickListener(this);
        backImage.setOnClickListener(this);

        adLayout = findViewById(R.id.ad_layout);
        defaultAdLayout = findViewById(R.id.default_ad_layout);
    }

    /**
     * A fromType of -1 skips the logging. The result and finish happen inside the Runnable given
     * to ActionGate.runAfterAd, so they take effect only when that gate runs it.
     */
    protected void returnToActivity(final int fromType, final String toBack) {
        if (fromType != -1) {
            ParamLogger.putInt("from_type", fromType);
        }
        ActionGate.getInstance().runAfterAd(this, new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.putExtra("toback", toBack);
                setResult(RESULT_OK, intent);
                finish();
            }
        }, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A request-23 result naming another class in "toback" is passed up unchanged and this
        // activity finishes. A result naming this class keeps it open. There is no return here, so
        // the result still goes on to the Facebook check below.
        if (requestCode == 23 && data != null && data.hasExtra("toback")
                && !ShareActivity.class.getCanonicalName().equals(data.getStringExtra("toback"))) {
            // 重新回相机等页面
            Intent intent = new Intent();
            intent.putExtra("toback", data.getStringExtra("toback"));
            setResult(RESULT_OK, intent);
            finish();
        }

        // When the Facebook manager takes the result, nothing further is checked.
        if (callbackManager.onActivityResult(requestCode, resultCode, data)) {
            Log.v("ShareActivity", "onActivityResult:" + requestCode + "@" + resultCode + "@");
            return;
        }

        // Without data the activity stays open. With data it finishes through returnHandler with
        // return type 5.
        if (requestCode == 4931) {
            if (data == null) {
                return;
            }

            Message message = new Message();
            message.what = 5;
            returnHandler.sendMessage(message);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        Analytics.onEvent(ShareActivity.this.getApplicationContext(), "share_close");
    }

    /**
     * Routes home through returnToActivity with from type 15, so it also waits for the ActionGate.
     */
    @Override
    public void clearAdView() {
        // 返回首页
        returnToActivity(15, "com.melnetor.selfie.MainActivity");
    }

    /**
     * Camera button by caller type: 7 only posts 0 and finishes. 8 and 9 also post a "home" event.
     * 3 sets a "toback" result directly without the ad gate. Any other value goes through
     * returnToActivity. All of these log "share_home". The back button finishes without setting a
     * result.
     */
    @Override
    public void onClick(View v) {
        final int i = v.getId();
        if (i == R.id.share_camera_image) {
            if (fromActivity == 7) {
                EventBus.getDefault().post(0);
                finish();
            } else if (fromActivity == 8) {
                EventBus.getDefault().post(0);
                EventBus.getDefault().post(new EventMessage("home", "home"));
                finish();
            } else if (fromActivity == 9) {
                EventBus.getDefault().post(0);
                EventBus.getDefault().post(new EventMessage("home", "home"));
                finish();
            } else if (fromActivity == 3) {
                // 重新回相机等页面
                ParamLogger.putInt("from_type", 15);
                Intent intent = new Intent();
                intent.putExtra("toback", "MainActivity");
                setResult(RESULT_OK, intent);
                EventBus.getDefault().post(new EventMessage("home", "home"));
                finish();
            } else {
                returnToActivity(15, "MainActivity");
            }

            Analytics.onEvent(getApplicationContext(), "share_home");
        } else if (i == R.id.share_back_image) {
            finish();
            Analytics.onEvent(getApplicationContext(), "share_close");
        }
    }
}
