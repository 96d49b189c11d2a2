/*
 * Base screen for the image editors: it builds the shared editing views, then gates the save
 * button behind a charged-resource check, reward video, gift count or subscription, and finally
 * saves to the media store and opens the share screen. The subclass selects resources through the
 * bottom list, which sets vipFlag. It implements proceedAfterAd to do the actual save and then
 * reports back through onImageSaved. The showAd, giftConsumed and afterAdAction fields carry the
 * choice made in onSureClick or by the reward and subscribe callbacks through to that report.
 * onCreate must build loadingDialog before initViews, because later helpers use it.
 */
package com.cydelor.editor;

import android.content.Intent;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.melnetor.gallery.util.ClickUtil;
import com.melnetor.gles.ShaderUtil;
import com.cydelor.common.ads.manager.AdManager;
import com.cydelor.common.ads.interstitial.ActionGate;
import com.cydelor.common.ads.reward.AdController;
import analytics.Analytics;
import com.cydelor.advanceditor.editbase.AppConfig;
import com.cydelor.common.ui.AdDialog;
import com.cydelor.advanceditor.editbase.dialog.DialogUtil;
import com.cydelor.common.util.MediaStoreUtil;
import com.cydelor.common.util.SavePathUtil;
import com.cydelor.common.utils.ToastUtil;
import com.cydelor.common.view.CommonDialog;
import com.cydelor.editor.view.SeekBarLayout;
import com.cydelor.fxeditor.BaseActivity;
import com.cydelor.fxeditor.R;
import com.cydelor.fxeditor.share.ShareActivity;
import com.cydelor.subscribe.SubscribeActivity;

import java.util.HashMap;

public abstract class EditBaseActivity extends BaseActivity implements ItemClickListener {
    private static final String TAG = "EditBaseActivity";

    /**
     * Result of a media store export: the file path written and the content Uri, which is null
     * when the media store insert failed.
     */
    public static class SaveResult {
        public final String path;
        public final Uri uri;

        SaveResult(String path, Uri uri) {
            this.path = path;
            this.uri = uri;
        }

        public boolean hasPath() {
            return !TextUtils.isEmpty(path);
        }
    }

    /**
     * Has no null check, unlike showLoading, so it relies on onCreate having built loadingDialog.
     */
    protected final void dismissLoading() {
        loadingDialog.dismiss();
    }

    protected ResourceAdapter bottomAdapter;
    protected LottieAnimationView loadingView ;
    protected ViewGroup displayContainer;   // bitmap display container
    protected ViewGroup overlayContainer;   // overlay display container

    /**
     * Called from onCreate right after setContentView, so every findViewById here resolves against
     * activity_edit_base; the seek and compare events are routed to the overridable hooks further
     * down.
     */
    protected void initViews() {
        loadingView = findViewById(R.id.edit_loading);
        displayContainer = findViewById(R.id.edit_display);
        overlayContainer = findViewById(R.id.edit_display_overlay);
        labelView = findViewById(R.id.tv_label);
        saveButton = findViewById(R.id.editor_button_save);
        saveIcon = findViewById(R.id.iv_icon_save);
        onSeekListener = new SeekBarLayout.SimpleOnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                onSeekProgress(progress);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                onSeekStop();
            }
        };
        seekBar = findViewById(R.id.edit_seekbar);
        seekBar.setOnSeekBarChangeListener(onSeekListener);
        // Sets the seek bar's default value to 50.
        seekBar.setDefaultValue(50);
        compareView = findViewById(R.id.edit_compare);
        compareView.setOnTouchListener((v, event) -> {
            // Returning true on ACTION_DOWN claims the gesture, so the UP or CANCEL that ends it
            // also reaches this listener and always turns compare mode back off.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                onCompareChanged(true);
                v.setPressed(true);
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setPressed(false);
                onCompareChanged(false);
                // performClick keeps accessibility click handling working, since the touch
                // listener replaces normal click detection.
                v.performClick();
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setPressed(false);
                onCompareChanged(false);
            }
            return false;
        });
        cutoutView = findViewById(R.id.edit_cutout);
        cutoutView.setOnClickListener(this::onCutoutClick);
        initBottomList();
    }

    /**
     * Sets up a horizontal, non-animated strip whose item clicks and resource changes come back to
     * this activity through ItemClickListener.
     */
    protected void initBottomList() {
        final int dp5 = getResources().getDimensionPixelOffset(R.dimen.dp_5);
        final int dp13 = getResources().getDimensionPixelOffset(R.dimen.dp_13);
        final int dp8 = getResources().getDimensionPixelOffset(R.dimen.dp_8);
        bottomList = findViewById(R.id.rv_bottom);
        bottomList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(view);
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                final int count = state.getItemCount();
                // Outer edges get 13dp and inner edges 5dp, so neighbours sit 10dp apart; with 3
                // items, position 0 gets left 13/right 5 and position 2 gets left 5/right 13. A
                // single item takes the first branch, so its right gap is only 5dp.
                if (position == 0) {
                    outRect.set(dp13, dp8, dp5, 0);
                } else if (count > 0 && position == count - 1) {
                    outRect.set(dp5, dp8, dp13, 0);
                } else {
                    outRect.set(dp5, dp8, dp5, 0);
                }
            }
        });
        bottomList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        bottomList.setItemAnimator(null);

        Log.d(TAG, "xbbo::new adapter and listener.");
        bottomAdapter = new ResourceAdapter(this);
        bottomAdapter.setItemClickListener(this);
        bottomList.setAdapter(bottomAdapter);
    }

    /**
     * Reads only the image header (no pixel memory is allocated) and accepts the file only if it
     * opens and reports a positive width and height; an unreadable or missing file returns false.
     */
    protected final boolean isValidImage(@NonNull String filePath) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        try (java.io.InputStream in = new java.io.FileInputStream(filePath)) {
            BitmapFactory.decodeStream(in, null, opt);
        } catch (Exception e) {
            return false;
        }
        return !(opt.outWidth <= 0 || opt.outHeight <= 0);
    }

    private AdDialog freeDialog;
    private CommonDialog loadingDialog;
    /**
     * True when the currently selected resource is charged, as set by onResourceChanged.
     */
    private boolean vipFlag = false;
    /**
     * Work deferred until a reward video closes or a subscription succeeds; runPendingAction runs
     * it at most once and clears it.
     */
    private Runnable afterAdAction = null;
    /**
     * When true, the share step in onImageSaved goes through ActionGate.showAdThenRun instead of
     * starting directly; it is reset to false once used.
     */
    private boolean showAd = false;
    /**
     * Set in onSureClick when a gift pays for this save, so that onImageSaved deducts exactly one
     * gift after a successful export.
     */
    private boolean giftConsumed = false;

    /**
     * Reports whether the selected resource is charged, not whether the user has subscribed;
     * AppConfig.isVipUser answers that.
     */
    protected boolean isVip() {
        return vipFlag;
    }

    /**
     * Completion point for the subclass's save; it may run off the UI thread, so every UI touch
     * here goes through runOnUiThread. A null result or empty path only shows the failure toast
     * and leaves giftConsumed and showAd as they are.
     */
    public final void onImageSaved(@Nullable SaveResult result) {
        Log.d(TAG, "xbbo::onImageFileExport");
        if (result == null || !result.hasPath()) {
            runOnUiThread(() ->
                    ToastUtil.show(getApplicationContext(), R.string.file_save_failed));
            return;
        }
        Log.d(TAG, "xbbo::save bitmap success. path=" + result.path + ", bitmap=" + result.uri);
        runOnUiThread(() -> ToastUtil.show(getApplicationContext(), R.string.edit_save_succeed));
        final EditBaseActivity activity = this;
        final Runnable action = () -> {
            Intent shareIntent = new Intent(activity, ShareActivity.class);
            shareIntent.setData(result.uri);
            MediaStoreUtil.notifyGallery(activity, result.path);
            shareIntent.putExtra("shareImagePath", result.path);
            // Request code 10005 is matched in onActivityResult to forward a "toback" answer to
            // this activity's caller.
            startActivityForResult(shareIntent, 10005);
        };
        Log.d(TAG, "xbbo::onImageFileExport. goto share activity. show AD=" + showAd);
        // The gift is deducted only after the export has succeeded, so a failed save does not use
        // one up.
        if (giftConsumed) {
            giftConsumed = false;
            runOnUiThread(() -> {
                AdController.getInstance().consumeGift();   // consume one gift
                updateSaveIcon();
            });
        }
        if (showAd) {
            showAd = false;
            runOnUiThread(() -> ActionGate.getInstance().showAdThenRun(activity, action));
        } else {
            action.run();
        }
    }

    public final void recycleBitmap(@Nullable Bitmap bitmap) {
        if (null != bitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    protected final void setLabel(String text) {
        labelView.setText(text);
    }

    protected abstract boolean hasUnsavedChanges();

    /**
     * Finishes only when the user confirms; always returns true, and a null second listener means
     * "no" just closes the dialog.
     */
    protected final boolean showQuitDialog() {
        final String title = getResources().getString(R.string.edt_lnl_quitmsg);
        final String yes = getResources().getString(R.string.dialog_str_yes);
        final String no = getResources().getString(R.string.dialog_str_no);
        DialogUtil.createConfirmDialog(this,
                title,
                yes,
                no,
                (view) -> {
                    finish();
                },
                null).show();
        return true;
    }

    protected final void showLoading() {
        if (null != loadingDialog) {
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        }
    }

    /**
     * The dialog is built once and reused; the reward choice clears any stale afterAdAction before
     * starting the video, so only a reward that finishes now can set a new one.
     */
    protected final void showSaveDialog() {
        if (freeDialog == null) {
            freeDialog = new AdDialog(this);
            freeDialog.setOnChoiceListener(new AdDialog.OnChoiceListener() {
                @Override
                public void onFreeClick() {
                    afterAdAction = null;
                    Log.d(TAG, "xbbo::free click!");
                    AdController.getInstance().setAdListener(adListener);
                    // Passing loadingDialog lets the ad controller use it while the video loads.
                    AdController.getInstance().showRewardVideo(null, loadingDialog, 0);
                    freeDialog.dismiss();
                    HashMap<String, String> extra = new HashMap<>();
                    extra.put("from", "save");
                    Analytics.onEventWithParams(getApplicationContext(), "choose_dialog_ads_click", extra);
                }

                @Override
                public void onSubscribeClick() {
                    Log.d(TAG, "xbbo::to subscribe!");
                    Intent intent = new Intent(EditBaseActivity.this, SubscribeActivity.class);
                    intent.putExtra("subscribe_from", "subscribe_from_editor");
                    // Request code 10006 is handled in onActivityResult, which queues the save
                    // after a successful subscription.
                    startActivityForResult(intent, 10006);
                    freeDialog.dismiss();
                    HashMap<String, String> extra = new HashMap<>();
                    extra.put("from", "save");
                    Analytics.onEventWithParams(getApplicationContext(), "choose_dialog_iap_click", extra);
                }
            });
        }
        freeDialog.show();
        HashMap<String, String> extra = new HashMap<>();
        extra.put("from", "save");
        Analytics.onEventWithParams(getApplicationContext(), "choose_dialog_onresume", extra);
    }

    private final AdController.AdListener2 adListener = new AdController.AdListener2() {
        @Override
        public void onVideoAdLoadSuccess() {
            Log.d(TAG, "xbbo::onVideoAdLoadSuccess");
        }

        @Override
        public void onRewardedAndClose() {
            Log.d(TAG, "xbbo::onRewardedAndClose");
            // Nothing runs here; the save is only stored, and it proceeds without an interstitial
            // when runPendingAction is called.
            afterAdAction = () -> {
                showAd = false;
                proceedAfterAd();
            };
        }

        @Override
        public void onVideoAdLoadFailed() {
        }
    };

    @Override
    public boolean onResourceChanged(int position, ResourceData resource) {
        vipFlag = resource.getCharge();
        updateSaveIcon();
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored, so a cancelled subscription queues nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == 10005 && data != null) {
                if (data.hasExtra("toback")) {
                    Intent intent = new Intent();
                    intent.putExtra("toback", data.getStringExtra("toback"));
                    setResult(RESULT_OK, intent);
                    finish();
                }
            } else if (requestCode == 10006) {
                updateSaveIcon();
                afterAdAction = () -> {
                    showAd = false;
                    proceedAfterAd();
                };
            }
        }
    }

    /**
     * Empty hooks for subclasses; onSeekProgress and onSeekStop come from the seek bar,
     * onCompareChanged from pressing and releasing the compare view.
     */
    public void onSeekProgress(int progress) {
    }

    public void onSeekStop() {
    }

    public void onCompareChanged(boolean isCompare) {
    }

    /**
     * Subclasses do the save here and should finish by calling onImageSaved, which reads the
     * showAd and giftConsumed flags set before this call.
     */
    public void proceedAfterAd() {
    }

    @Override
    public final void onBackPressed() {
        if (hasUnsavedChanges()) {
            showQuitDialog();
        } else {
            super.onBackPressed();
        }
    }

    public final void onCancelClick(View view) {
        if (hasUnsavedChanges()) {
            showQuitDialog();
        } else {
            finish();
        }
    }

    /**
     * The paid badge shows exactly in the case where onSureClick would open the choice dialog: the
     * resource is charged, the user is not subscribed and no gifts are left.
     */
    protected final void updateSaveIcon() {
        saveIcon.setImageResource(isVip() && !AppConfig.getInstance().isVipUser()
                && AdController.getInstance().getGiftCount() <= 0
                ? R.drawable.save_vip_download_select
                : R.drawable.save_download_select);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadingDialog = new CommonDialog(this);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(false);
        Intent intent = getIntent();
        intent.getStringExtra("activity_from");
        setContentView(R.layout.activity_edit_base);
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "xbbo::onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdController.getInstance().attachActivity(this);
        Log.d(TAG, "xbbo::onResume");
        // Interstitial and ad manager preloading is delayed by 2000 ms after each resume.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ActionGate.getInstance().preload();
                AdManager.getInstance(getApplicationContext()).preload();
            }
        }, 2000);
    }

    /**
     * Decides how the save is paid for before calling proceedAfterAd. A free resource gets an
     * interstitial (showAd true), and a subscriber skips ads. A non-subscriber with a charged
     * resource spends a gift plus an interstitial, or, with no gifts, gets the reward/subscribe
     * dialog and no save yet. Repeated taps are dropped when ClickUtil.isClickable returns false.
     */
    public final void onSureClick(View view) {
        if (!ClickUtil.isClickable()) {
            return;
        }
        Analytics.onEvent(getApplicationContext(), "edit_save_click");
        if (isVip()) {
            if (AppConfig.getInstance().isVipUser()) {
                Log.d(TAG, "xbbo::onSureClick vip!");
                showAd = false;
                proceedAfterAd();
            } else {
                // Cleared first so a gift flag from an earlier save that never reached
                // onImageSaved cannot be charged against this one.
                giftConsumed = false;
                if (AdController.getInstance().getGiftCount() > 0) {
                    Log.d(TAG, "xbbo::onSureClick consume gift!");
                    giftConsumed = true;
                    showAd = true;
                    proceedAfterAd();
                } else {
                    showSaveDialog();
                }
            }
        } else {
            showAd = true;
            proceedAfterAd();
        }
    }

    /**
     * Copies and clears the field before running, so an action that sets afterAdAction again is
     * not lost or run twice.
     */
    protected final void runPendingAction() {
        final Runnable action = afterAdAction;
        afterAdAction = null;
        if (null != action) {
            action.run();
        }
    }

    /**
     * One timestamp names the file and stamps the media store record, so both agree. If the insert
     * hits a constraint error, the JPEG stays on disk and the result keeps its path with a null
     * Uri, which onImageSaved still treats as success.
     */
    protected final SaveResult saveBitmap(@NonNull Bitmap bitmap) {
        final long timestamp = System.currentTimeMillis();
        final String filePath = SavePathUtil.getSavePath(timestamp);
        MediaStoreUtil.prepareSaveDir();
        ShaderUtil.compressBitmapToJpeg(bitmap, filePath);
        try {
            Uri uri = MediaStoreUtil.insertImage(filePath, timestamp, 0, 0L, null, getContentResolver());
            return new SaveResult(filePath, uri);
        } catch (SQLiteConstraintException e) {
            e.printStackTrace();
            return new SaveResult(filePath, null);
        }
    }

    /**
     * Same media store registration as saveBitmap for a file that already exists at filePath; the
     * caller supplies the timestamp.
     */
    protected final SaveResult insertImage(@NonNull String filePath, long timestamp) {
        MediaStoreUtil.prepareSaveDir();
        try {
            Uri uri = MediaStoreUtil.insertImage(filePath, timestamp, 0, 0L, null, getContentResolver());
            return new SaveResult(filePath, uri);
        } catch (SQLiteConstraintException e) {
            e.printStackTrace();
            return new SaveResult(filePath, null);
        }
    }

    private TextView labelView;

    protected View saveButton;
    protected View compareView;
    protected View cutoutView;
    protected ImageView saveIcon;
    protected SeekBarLayout seekBar;
    private SeekBar.OnSeekBarChangeListener onSeekListener;
    private RecyclerView bottomList;

    protected final CommonDialog getLoadingDialog() {
        return loadingDialog;
    }

    public void onCutoutClick(View v) {
    }
}
