/*
 * Hosts the photo editor screen: it loads one input picture, finds faces in it, lets the user
 * switch between edit modes, saves the result and hands it to a share screen. onCreate sets up the
 * SDKs and one EditorHost session, and detectFaces loads the picture and runs face detection on a
 * background thread before posting the result to the UI thread. switchMode swaps currentView
 * between the single main view and views built per mode; all of them share editorSession,
 * faceModel and the listeners defined here. Saving renders the current engine to a JPEG, adds it
 * to the media store and then opens ShareActivity, and a rewarded ad may have to come first once
 * an ad unlock has been used. Results from the face-point, share, shop and subscribe screens come
 * back through onActivityResult, and pictures sent by other apps (SEND or EDIT actions) end the
 * screen when it is paused unless shareReturning is set.
 */
package com.cydelor.fxeditor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.melnetor.gles.ShaderUtil;
import com.melnetor.selfie.route.Activity;
import com.cydelor.advanceditor.editbase.AppConfig;
import com.cydelor.advanceditor.editbase.EditModeUtil;
import com.cydelor.advanceditor.editbase.EditorConfig;
import com.cydelor.advanceditor.editbase.EditorHost;
import com.cydelor.advanceditor.editbase.base.ConfirmCallback;
import com.cydelor.advanceditor.editbase.base.EditorActionListener;
import com.cydelor.advanceditor.editbase.base.ResourceInfo;
import com.cydelor.advanceditor.editbase.base.ResourceListener;
import com.cydelor.advanceditor.editbase.base.ResourceShopListener;
import com.cydelor.advanceditor.editbase.base.SimpleAnimationListener;
import com.cydelor.advanceditor.editbase.face.FaceModel;
import com.cydelor.advanceditor.editbase.factory.EditorViewFactory;
import com.cydelor.advanceditor.editbase.util.ResourceLockUtil;
import com.cydelor.advanceditor.editbase.util.TaskRunner;
import com.cydelor.advanceditor.editbase.util.ThreadUtil;
import com.cydelor.advanceditor.editbase.view.EditorViewBase;
import com.cydelor.advanceditor.photoedit.view.EditorViewBeautyMU;
import com.cydelor.advanceditor.photoedit.view.EditorViewStamp;
import com.cydelor.beautyedit.BeautyEditSdk;
import com.cydelor.beautyedit.FaceModelFactory;
import com.cydelor.beautyedit.FacialOutlineModel;
import com.cydelor.beautyedit.bean.FaceInfo;
import com.cydelor.beautyedit.view.EditorViewMakeUp;
import com.cydelor.common.ads.interstitial.ActionGate;
import com.cydelor.common.ads.manager.AdManager;
import com.cydelor.common.ads.reward.AdController;
import com.cydelor.common.download.ShopDownloadListener;
import com.cydelor.common.photoeditor.BaseActivity;
import com.cydelor.common.photoeditor.PhotoEditorConfig;
import analytics.Analytics;
import com.cydelor.common.ui.AdDialog;
import com.cydelor.common.ui.permission.PermissionUtils;
import com.cydelor.advanceditor.editbase.dialog.DialogUtil;
import com.cydelor.common.utils.Logger;
import com.cydelor.common.util.MediaStoreUtil;
import com.cydelor.common.util.PathUtil;
import com.cydelor.common.util.SavePathUtil;
import com.cydelor.common.util.SettingsStore;
import com.cydelor.common.utils.ToastUtil;
import com.cydelor.common.utils.DebugUtil;
import com.cydelor.common.utils.ToastHelper;
import com.cydelor.common.view.CommonDialog;
import com.cydelor.facebeauty.BeautyUtil;
import com.cydelor.fxeditor.face.FacePointActivity;
import com.cydelor.fxeditor.face.MKFacePointActivity;
import com.cydelor.fxeditor.share.ShareActivity;
import com.cydelor.fxeditor.util.ResourceUnlockUtil;
import com.cydelor.fxeditor.view.EditorViewMain;
import com.cydelor.mediabridgelib.MediaBridgeSDK;
import com.cydelor.render.RenderSdk;
import com.cydelor.store.ShopActivity;
import com.cydelor.store.extension.model.DownloadPaths;
import com.cydelor.store.extension.model.ResourceDownloader;
import com.cydelor.store.extension.model.ResourcePathUtil;
import com.cydelor.store.extension.model.info.ShopResourcePackageV2;
import com.cydelor.subscribe.SubscribeActivity;

import java.io.File;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

@Activity(path = "editor")
public class EditorActivity extends BaseActivity implements EditorViewMain.ThirdPartyHost, AdController.AdListener2 {
    /**
     * Read from the "shareActivityCallFromGallery" extra, default 1, before initFromIntent runs; a
     * value of 2 makes fromPage "edit".
     */
    public int callFromGallery;
    /**
     * Mode of the last successful switchMode; it starts from the "extra_switch_mode" extra and
     * falls back to 0 when EditModeUtil rejects that value.
     */
    int editMode;
    /**
     * The view on screen: mainView in mode 0, otherwise a view built for the mode. Several
     * callbacks cast it to a mode-specific type, so it must match the mode they assume.
     */
    public EditorViewBase currentView = null;
    /**
     * Created in onCreate and released and nulled in finish or onDestroy, whichever runs first;
     * switchMode does nothing once it is null.
     */
    private EditorHost editorSession = null;
    /**
     * Starts as the real-time outline model. It is replaced by the facial outline model when
     * detection finds no face or when manual face points arrive. Each replacement releases the old
     * model and hands the new one to the session.
     */
    private FaceModel faceModel = null;

    /**
     * When set and not recycled, detectFaces gives this bitmap to the session instead of loading
     * from the intent.
     */
    private Bitmap inputBitmap = null;

    /**
     * Set by loadInputImage, or in onCreate for mode 11. It restores the main view's picture on
     * return to mode 0, and the no-face dialog checks it before opening the point editor.
     */
    private Uri inputUri;
    private EditorViewMain mainView;

    private String purchaseName;
    /**
     * Set by onAdUnlock. Once true, each save request needs VIP, a reward credit or the ad dialog,
     * and updateAdView may show the save tip icon.
     */
    private boolean adUnlocked = false;

    /**
     * Value of the "sticker_type" extra; when present, the screen opens in stamp mode and later
     * selects that stamp.
     */
    private String stickerType;

    /**
     * One of "activity", "edit" or "selfie", chosen in initFromIntent and passed to the main view
     * and the stamp view.
     */
    public String fromPage = "";
    /**
     * Time of the last accepted saveAndShare call; a later call within the double-tap timeout is
     * ignored.
     */
    public long lastClickTime = 0;


    /**
     * Non-cancelable dialog handed to the reward ad display in showAdDialog.
     */
    private CommonDialog loadingDialog;
    /**
     * Background thread from detectFaces. While it is alive, another detectFaces call is ignored,
     * and finish waits for it to end.
     */
    private Thread loadThread = null;
    // =======< 状态变量 >========
    private boolean isExternalEdit = false;
    /**
     * True when started in mode 11 with a path; the makeup view then receives the template name
     * from the intent.
     */
    private boolean fromMakeupPath = false;
    /**
     * Set when the user confirms the no-face dialog, so its dismiss listener does not fall back to
     * mode 0; it is reset after each dismiss.
     */
    private boolean faceDialogConfirmed = false;
    /**
     * While true, onPause does not finish an external edit. It is set before opening the shop or
     * the face-point screen and cleared in each onResume.
     */
    private boolean shareReturning = false;
    /**
     * onResume asks for storage permission once while this is true. Opening app settings sets it
     * again, so the request repeats when the user comes back.
     */
    private boolean needPermissionDialog = true;
    /**
     * Time of the last accepted quit callback, used for a 500 ms debounce.
     */
    private long lastBackTime = 0;
    /**
     * Stops saveImage from re-entering; a finally block clears it even when rendering throws.
     */
    private boolean saving = false;
    /**
     * Path of the last JPEG written. Back navigation returns RESULT_OK when it is non-null.
     */
    private String sharePath;
    /**
     * Media store entry of the last save; it becomes the data of the share intent.
     */
    private Uri resultUri;

    /**
     * Built on the first showAdDialog call and reused afterwards.
     */
    private AdDialog adDialog;

    /**
     * Editor view listener.
     */
    private EditorActionListener actionListener = new EditorActionListener() {
        @Override
        public void onFaceNotFound(int mode) {
            showNoFaceDialog(mode);
        }

        @Override
        public void onQuit(int quitType) {
            // A second quit within 500 ms of the last accepted one is dropped. For example, quits
            // at 1000 and 1300 ms give one back press, and a further one at 1600 ms counts (600 ms
            // later). runOnUiThread runs onBackPressed on the UI thread whichever thread sends the
            // quit.
            long curTime = System.currentTimeMillis();
            if ((curTime - lastBackTime) < 500) {
                return;
            }
            lastBackTime = curTime;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onBackPressed();
                }
            });
        }

        @Override
        public void onSwitchMode(int mode) {
            switchMode(mode);
        }
    };

    /**
     * Opens ShareActivity with the saved picture's uri and path; the file is scanned first so the
     * media store lists it. Request code 2 comes back to onActivityResult.
     */
    private final Runnable shareRunnable = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(EditorActivity.this, ShareActivity.class);
            intent.setData(resultUri);
            //判断是否是从贴纸大厅进入
            if (getIntent().getStringExtra("sticker_type") != null) {
                intent.putExtra("sticker_type", true);
            }
            MediaStoreUtil.scanFile(EditorActivity.this, sharePath);
            intent.putExtra("shareImagePath", sharePath);
            intent.putExtra("shareActivityCallFromGallery", 2);
            intent.putExtra("share_from_activity", 0);
            startActivityForResult(intent, 2);
            // Refreshes the save tip icon, since a reward may have been used for this save.
            updateAdView();
        }
    };
    /**
     * Set by a save click (message 12295) and cleared by onRewarded. When shareAfterSave runs with
     * it set, the share waits for ActionGate.runAfterAd; otherwise it opens at once.
     */
    private boolean pendingSave = false;

    /**
     * Decides per resource group whether editing needs an unlock: group 1 only for non-VIP users,
     * group 2 by the rules below, group 3 always, and any other group never.
     */
    private ResourceListener resourceListener = new ResourceListener() {
        @Override
        public boolean isResourceLocked(int resId, int groupId) {

            if (groupId == 1) {
                return !PhotoEditorConfig.getInstance().isVip();
            }

            // For group 2, VIP unlocks everything, and the four listed ids are free. Otherwise the
            // result depends on the resources the current view has used: locked if any of them is
            // still locked, unlocked if all are unlocked, and locked when the list is null or
            // empty. For example, two used resources with one unlocked gives true.
            if (groupId == 2) {

                if (PhotoEditorConfig.getInstance().isVip()) {
                    return false;
                }
                // These features are never locked.
                if (resId == 9 || resId == 14 || resId == 25 || resId == 17) {
                    return false;
                }
                purchaseName = ResourceNameMapper.getPurchaseName(resId);
                List<ResourceInfo> infoList = currentView.getUsedPurchaseResourceInfoList();
                if (infoList != null && !infoList.isEmpty()) {
                    for (ResourceInfo info : infoList) {
                        if (!ResourceLockUtil.isUnlocked(EditorActivity.this, info.getResourceName())) {
                            return true;
                        }
                    }
                    return false;
                }
                return true;
            }

            // Group 3 stays locked even for VIP users.
            if (groupId == 3) {
                return true;
            }


            return false;
        }

        @Override
        public void unlockResource(ResourceInfo resInfo, ConfirmCallback callback) {
            // A null resource returns without calling the callback.
            if (resInfo == null) {
                return;
            }
            // Converts the resource to its shop form and adapts the editor's callback for the
            // unlock flow.
            new ResourceUnlockUtil().requestUnlock(EditorActivity.this, ResourceInfoParser.toShopResource(resInfo),
                    ResourceInfoParser.toUnlockCallback(callback));
        }

        @Override
        public void openShop(int categoryId) {
            // Keeps onPause from finishing an external edit while the shop is in front.
            if (isExternalEdit) {
                shareReturning = true;
            }
            // The shop launch is passed as a Runnable to ActionGate.runWithAd. Request code 71 has
            // no case in onActivityResult, so only the share return type handling applies to it.
            ActionGate.getInstance().runWithAd(EditorActivity.this, new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(EditorActivity.this, ShopActivity.class);
                    intent.putExtra("packageCategoryId", categoryId);
                    intent.putExtra("frompage", "editor");
                    startActivityForResult(intent, 71);
                }
            }, 3);
        }

        @Override
        public void openSubscribe() {
            Intent intent = new Intent(EditorActivity.this, SubscribeActivity.class);
            intent.putExtra("subscribe_from", "subscribe_from_editor");
            // Started without a result, so a subscription made here is seen only through later VIP
            // checks.
            startActivityRaw(intent);
        }

        @Override
        public void onAdUnlock(boolean isVideo, ConfirmCallback callback) {
            // Marks the ad unlock and confirms at once; later saves go through the reward check in
            // handleActivityMessage.
            adUnlocked = true;
            callback.onConfirm(true);
        }

        @Override
        public void downloadResourcePage(ResourceInfo shopResInfo, ResourceShopListener resourceShopListener) {
            // Converts the resource to a store package and downloads it; the listener reports
            // progress and the result to the editor's shop listener.
            ShopResourcePackageV2 resourcePackage = ResourcePathUtil.toPackage(ResourceInfoParser.toShopResource(shopResInfo));
            ShopDownloadListener downloadListener = ResourceInfoParser.createDownloadListener(EditorActivity.this, resourcePackage, resourceShopListener);
            new ResourceDownloader(EditorActivity.this).download(resourcePackage, false, downloadListener);
        }

    };

    /***
     * Detect face in the input bitmap, optionally with the given face info.
     *
     * @return true if face detected successfully.
     */
    private boolean applyFaceInfo(FaceInfo faceInfo) {
        // Gives the model the session's picture only when the model has none, so later calls reuse
        // it; a null or recycled bitmap is skipped. The result only reports whether the model now
        // holds face info.
        if (!faceModel.hasBitmap() && editorSession != null && editorSession.getImage() != null) {
            // Face input bitmap source.
            Bitmap bmp = editorSession.getImage().getBitmap();
            if (bmp != null && !bmp.isRecycled()) {
                faceModel.setBitmap(editorSession.getImage().getBitmap());
            }
        }
        // Face points from the manual editor replace whatever the model holds; null leaves the
        // model as it is.
        if (faceInfo != null) {
            faceModel.setFaceInfo(faceInfo);
        }
        return faceModel.getFaceInfo() != null;
    }

    /**
     * SEND and EDIT actions mark the picture as coming from another app, which changes where
     * loadInputImage reads it, makes onPause finish the screen, and makes saveImage post a result
     * task. onCreate calls this before detectFaces.
     */
    private void parseIntentAction() {
        String intentAction = getIntent().getAction();
        if (intentAction != null) {
            boolean actionSend = intentAction.equals(Intent.ACTION_SEND);
            boolean actionEdit = intentAction.equals(Intent.ACTION_EDIT);
            if (actionSend || actionEdit) {
                isExternalEdit = true; //1.来自第三方其他应用
            }
        }
    }

    /**
     * *********************************** <br>
     * 初始化SDKs<br>
     * ****************************************
     */
    private void initSdks() {

        MediaBridgeSDK.init(getApplicationContext(), false);
        BeautyUtil.init(getApplicationContext());

        AppConfig config = AppConfig.getInstance();
        config.init(getApplicationContext());
        config.setAppId("picture.editor.pictureeditor.pics.fx");
        config.setCopyInput(false);
        config.setCallback(new EditorSdkCallback());
        EditorConfig editorConfig = EditorConfig.getInstance();
        editorConfig.initialize();
        editorConfig.setResourcePath(DownloadPaths.getResourceDir());
        // 美颜初始化
        BeautyEditSdk.getInstance().init(this.getApplicationContext());
        RenderSdk.init(getApplicationContext());

        DebugUtil.setDebugMode(false);
    }

    /**
     * Opens this app's details page in the system settings; the permission flow uses it when the
     * user has blocked the storage request.
     */
    private void openAppSettings() {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Chooses fromPage from the intent. A sticker type also switches to stamp mode and tries to
     * select that stamp later. onCreate calls this after reading callFromGallery, which the "edit"
     * branch depends on.
     */
    private void initFromIntent() {
        stickerType = getIntent().getStringExtra("sticker_type");

        if (stickerType != null) {
            fromPage = "activity";
            switchMode(2);
            // One check after 1500 ms: if the current view is no longer a stamp view, or its scene
            // has not loaded by then, no stamp is selected.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (currentView instanceof EditorViewStamp) {
                        if (((EditorViewStamp) currentView).isSenceLoaded()) {
                            ((EditorViewStamp) currentView).selectStampByName(stickerType);
                        }
                    }
                }
            }, 1500);

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("_ice_", "activity");

            Log.d("tp_onevent", "onBtnStamp activity");
        } else if (callFromGallery == 2) {
            fromPage = "edit";
        } else {
            fromPage = "selfie";
        }
        Log.d("tp_from", "from_activity" + fromPage);
        // When the sticker branch has switched to stamp mode, currentView is the stamp view, so no
        // args are set here.
        if (currentView instanceof EditorViewMain) {
            ((EditorViewMain) currentView).setEventArgs(fromPage);
        }
    }

    private void shareAfterSave() {
        // Runs on the UI thread whichever thread finished the save.
        runOnUiThread(() -> {
            if (pendingSave) {
                pendingSave = false;
                // A save click sets pendingSave, so the share waits for the ad gate. After
                // onRewarded it is already false, so the share opens directly.
                ActionGate.getInstance().runAfterAd(this, shareRunnable);
            } else {
                shareRunnable.run();
            }
        });
    }

    /**
     * 加载输入图片
     * @return true if the input image was loaded
     */
    private boolean loadInputImage() {
        String photoPath = getIntent().getStringExtra("path");
        Uri uri;
        try {
            // A missing "path" extra makes new File(null) throw NullPointerException, which is
            // reported here as a failed load. An outside app's picture comes as the stream or data.
            uri = isExternalEdit ? getSentImageUri() : Uri.fromFile(new File(photoPath));
            inputUri = uri;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return false;
        } catch (IllegalArgumentException e) {
            return false;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        }

        // A null uri (for example, an outside app sent neither a stream nor data) fails the load.
        if (uri != null) {
            // Only the main view keeps the input uri.
            if (currentView instanceof EditorViewMain) {
                currentView.setUri(uri);
            }
        } else {
            Logger.log("EditorActivity", "No image iput, exit.");
            return false;
        }

        boolean result;
        // File uris load straight from their path. Other uris are first mapped to a file path by
        // resolveFilePath; an exception there counts as no path.
        if ("file".equalsIgnoreCase(inputUri.getScheme())) {
            result = editorSession.loadFromPath(inputUri.getPath());
        } else {

            String picPath = null;
            try {
                picPath = resolveFilePath(inputUri);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(picPath)) {
                result = editorSession.loadFromPath(picPath);
            } else {
                result = false;
            }

            // Last resort: load through the uri itself. From Android 7.0 on, it first grants read
            // access to a fixed package name and checks this process's own read permission, and
            // returns false if that is not granted.
            if (!result) {
                //android 7.0 permission
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    int pid = android.os.Process.myPid();
                    int uid = android.os.Process.myUid();
                    String packageName = "com.cydelor.advanceditor";
                    grantUriPermission(packageName, inputUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    int permission = checkUriPermission(inputUri, pid, uid, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Log.d("EditorActivity", "pid " + pid + " uid " + uid + " permission " + permission);
                    Log.e("EditorActivity", "uri scheme " + inputUri.getScheme() + " path " + inputUri.toString());
                    if (permission != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }

                    result = editorSession.loadFromUri(inputUri);
                } else {
                    result = editorSession.loadFromUri(inputUri);
                }
            }
        }

        return result;
    }

    /** The picture an outside app sent (ACTION_SEND's stream) or asked to edit (the data). */
    private Uri getSentImageUri() {
        // The stream wins when both are present; when both are missing, the null result makes
        // loadInputImage fail.
        Uri stream = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        return stream != null ? stream : getIntent().getData();
    }

    /**
     * 检测脸
     */
    private void detectFaces() {
        // A call while the earlier load is still running is ignored rather than queued.
        if (loadThread != null && loadThread.isAlive()) {
            return;
        }
        loadThread = TaskRunner.run(this, null, null, () -> {
            boolean loadSuccess;
            boolean isTestPhotoNotFound = false;
            // Load input image.
            if (inputBitmap != null && !inputBitmap.isRecycled()) {
                editorSession.setBitmap(inputBitmap);
                loadSuccess = false;
            } else {
                loadSuccess = loadInputImage();
            }
            // Covers a failed load when the session still holds an image. For example, with a
            // preset bitmap and no external edit, detection goes ahead anyway.
            if (!loadSuccess && editorSession != null && editorSession.isImageLoaded() && !isExternalEdit) {
                isTestPhotoNotFound = true;
            }
            if (loadSuccess || isTestPhotoNotFound) {
                // Records the loaded bitmap as the history's original before any edit is made.
                editorSession.getHistory().setOriginal(editorSession.getImage().getBitmap());
                Log.d("EditorActivity", "detectFace with RtFacialOutline");
                // Tries the real-time outline model first. If it gives no face info, that model is
                // released and detection runs once more with the facial outline model, which also
                // goes to the session. The result task is posted whether or not the second try
                // finds a face.
                if (!applyFaceInfo(null)) {
                    Log.d("EditorActivity", "detectFace with facialOutline");
                    faceModel.release();
                    faceModel = FaceModelFactory.createFacialOutline();
                    editorSession.setFaceModel(faceModel);
                    applyFaceInfo(null);
                }
                runOnUiThread(new DetectResultTask(EditorActivity.this));
            } else {
                // The toast and finish must run on the UI thread; the background thread only posts
                // them.
                runOnUiThread(() -> {
                    ToastHelper.show(EditorActivity.this, R.string.edt_tst_load_failed);
                    finish();
                });
            }
        });
    }

    /**
     * Save and Share
     */
    private void saveAndShare() {
        // The saving check and the double-tap window both stop repeated saves. For example, with a
        // 300 ms timeout, taps at 1000 and 1200 ms save once. The first call always passes because
        // lastClickTime starts at 0.
        if (saving) {
            return;
        }
        if (System.currentTimeMillis() - lastClickTime > ViewConfiguration.getDoubleTapTimeout()) {
            lastClickTime = System.currentTimeMillis();

            // With an inactive engine, saveImage writes nothing and returns before rendering, so
            // the share uses whatever sharePath and resultUri already hold. With an active engine,
            // the save runs inside ThreadUtil.runWithProgress.
            if (!currentView.isEngineActive()) {
                try {
                    saveImage(true);
                    shareAfterSave();
                } catch (Exception e) {
                    // The failure toast is posted through handler so it reaches the UI thread.
                    handler.post(() -> ToastUtil.show(GlobalState.context, R.string.file_save_failed));
                }
            } else {
                ThreadUtil.runWithProgress(EditorActivity.this, "", "", () -> {
                    try {
                        saveImage(true);
                        shareAfterSave();
                    } catch (Exception e) {
                        handler.post(() -> ToastUtil.show(GlobalState.context, R.string.file_save_failed));
                    }
                }, handler);
            }
        }
    }

    /**
     * Show permission dialog when request permission.
     *
     * @param type 1 to request the permission again, 2 to open the app settings
     */
    private void showAskDialog(final int type) {
        // Sets up the dialog to be non-cancelable, so the user has to answer it. Type 1 keeps only
        // the confirm button; type 2 relabels confirm as a settings button and shows a cancel
        // button.
        final Dialog dialog = DialogUtil.createAskDialog(EditorActivity.this, null, null, null);
        dialog.setCancelable(false);
        TextView dialog_title = (TextView) dialog.findViewById(R.id.alter_dialog_main_text);
        TextView confirm_btn = (TextView) dialog.findViewById(R.id.alter_dialog_confirm);
        TextView cancel_btn = (TextView) dialog.findViewById(R.id.alter_dialog_cancel);

        if (type == 1) {
            dialog_title.setText(R.string.request_storage_show_tips);
            cancel_btn.setVisibility(View.GONE);
        } else if (type == 2) {
            dialog_title.setText(R.string.request_setting_storage_permission);
            confirm_btn.setText(getString(R.string.setting));
            cancel_btn.setVisibility(View.VISIBLE);
        }

        confirm_btn.setOnClickListener(view -> {
            if (type == 1) {
                PermissionUtils.requestStorage(EditorActivity.this);
            } else if (type == 2) {
                openAppSettings();
                // Set again so onResume asks for the permission once more when the user comes back
                // from settings.
                needPermissionDialog = true;
            }
            dialog.dismiss();
        });

        // Cancelling ends the editor, since it goes on only with storage access.
        cancel_btn.setOnClickListener(view -> {
            dialog.dismiss();
            finish();
        });
    }

    /**
     * saveImage.
     *
     * @param completeFinish passed on to the save result task
     */
    private void saveImage(boolean completeFinish) {
        if (saving) {
            return;
        }
        // For a picture from another app, this success toast and the SaveResultTask (500 ms later)
        // are posted before the engine check. They are posted even when no file gets written
        // below.
        if (isExternalEdit && handler != null) {
            handler.post(() -> {
                ToastUtil.show(getApplicationContext(), R.string.edit_save_succeed);
                handler.postDelayed(new SaveResultTask(EditorActivity.this, completeFinish), 500);
            });
        }
        if (!currentView.isEngineActive()) {
            return;
        }
        saving = true;
        try {
            // One timestamp names the file and dates the media store entry.
            long time = System.currentTimeMillis();
            sharePath = SavePathUtil.createImagePath(time);
            MediaStoreUtil.prepare();
            // Renders the current engine's output through the session, writes it as a JPEG to
            // sharePath, then inserts it into the media store to get resultUri.
            ShaderUtil.compressBitmapToJpeg(editorSession.renderBitmap(currentView.getEngine()), sharePath);
            resultUri = MediaStoreUtil.insertImage(sharePath, time, 0, 0, null, getContentResolver());
            currentView.prepareEdit();
            MediaStoreUtil.scanFile(this, sharePath);
            Analytics.logEvent(getApplicationContext(), "normalEdit_save_click");
        } finally {
            // Cleared in finally so a failed render does not block later saves; the exception
            // still reaches the caller, which shows the failure toast.
            saving = false;
        }
    }

    /** The saved picture's media entry, for the app that sent the picture. */
    Uri getSavedUri() {
        // Null until a save has inserted a media store entry.
        return resultUri;
    }

    // ============< ThirdPartyHost Implement >=============
    @Override
    public boolean isThirdParty() {
        return isExternalEdit;
    }

    /**
     * Finish.
     */
    @Override
    public void finish() {
        // Both waits come before the session is released, so neither the load thread nor the
        // view's work thread is still using the session when it is released and nulled.
        if (loadThread != null && loadThread.isAlive()) {
            Logger.log("EditorActivity", "wait...等待图片加载完成");
            ThreadUtil.waitFor(loadThread);
            loadThread = null;
            Logger.log("EditorActivity", "finish...图片加载完成");
        }
        Thread workThread = this.currentView.getWorkThread();
        if (workThread != null && workThread.isAlive()) {
            Logger.log("EditorActivity", "wait...等待图片处理完成");
            ThreadUtil.waitFor(workThread);
            Logger.log("EditorActivity", "finish...图片处理完成");
        }
        if (editorSession != null) {
            editorSession.release();
            editorSession = null;
        }
        super.finish();
    }

    /**
     * Returns true when no switch happened: the view is already in that mode, the no-face dialog
     * was shown instead, or no view could be built. Returns false when currentView was replaced.
     * switchMode goes on only when it gets false.
     */
    private boolean switchEditMode(int newMode) {
        if (currentView.getEditMode() == newMode) {
            return true;
        }

        EditorViewBase view;
        // Mode 0 reuses the one mainView built in onCreate and restores its config, navigation,
        // tag icon, picture and ad icon.
        if (newMode == 0) {
            mainView.resetGlobalConfig();
            mainView.updateNavigation(); // Top bar && CompareButton
            mainView.setEditorTagIcon();
            mainView.setUri(inputUri);
            updateAdView();
            currentView = mainView;
            currentView.setOnActionListener(actionListener);
        } else {
            // Check if face exist for face edit.
            if (EditModeUtil.needsFace(newMode) && editorSession.isImageLoaded() && !applyFaceInfo(null)) {
                showNoFaceDialog(newMode);
                return true;
            }
            // Mode 3 is built by the sticker view's own factory; all other modes use
            // EditorViewFactory, which can return null, leaving the current view in place.
            if (newMode == 3) {
                view = EditorViewSticker.Companion.create(this, editorSession);
            } else {
                view = EditorViewFactory.create(this, editorSession, newMode);
            }

            if (view == null) {
                return true;
            }
            this.currentView = view;
            this.currentView.setResourceListener(resourceListener);
            this.currentView.setOnActionListener(actionListener);
            AppConfig.getInstance().setEditMode(newMode);
            // Mode 2 receives the entry page. Mode 11 receives the template name from the intent
            // only when the screen was started on the makeup path.
            switch (newMode) {
                case 2:
                    ((EditorViewStamp) this.currentView).setFromActivity(fromPage);
                    break;
                case 11:
                    if (fromMakeupPath) {
                        ((EditorViewMakeUp) this.currentView).setTemplateName(getIntent().getStringExtra("makeup_resfolder_name"));
                    }
                    break;
            }

        }

        return false;
    }

    private void showNoFaceDialog(final int targetMode) {
        // "Yes" opens a manual face-point screen with request code 1; "No" returns to the main
        // view.
        Dialog dialog = DialogUtil.createConfirmDialog(
                this,
                getResources().getString(R.string.edt_lbl_noface),
                getResources().getString(R.string.dialog_str_yes),
                getResources().getString(R.string.dialog_str_no),
                view -> {
                    // Without any input picture, confirming does nothing here, but the dismiss
                    // listener still runs and falls back to mode 0.
                    if (inputUri == null && inputBitmap == null) {
                        return;
                    }
                    faceDialogConfirmed = true;
                    shareReturning = true;
                    Intent intent = new Intent();
                    // Mode 11 uses the makeup point screen. Other modes pass a copy of the current
                    // picture through BitmapCache, keyed by the current time in whole seconds. For
                    // example, 5,432,100 ms gives key 5432, so two openings within the same second
                    // share a key.
                    if (targetMode == 11) {
                        intent.setClass(EditorActivity.this, MKFacePointActivity.class);
                        intent.putExtra("mirror", false);
                    } else {
                        intent.setClass(GlobalState.context, FacePointActivity.class);
                        int unique = (int) (System.currentTimeMillis() / 1000);
                        intent.putExtra("editoract_uniq_key", unique);

                        try {
                            // A mutable ARGB_8888 copy gives the point screen its own bitmap. Any
                            // failure here is only printed, and the screen still opens.
                            BitmapCache.getInstance().put(unique, editorSession.getImage().getBitmap().copy(Bitmap.Config.ARGB_8888, true));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    intent.putExtra("target_mode", targetMode);
                    startActivityForResult(intent, 1);
                },
                view -> switchMode(0));
        // Mode 49 never falls back. Otherwise an unconfirmed dismiss returns to mode 0. After
        // "No", this second switchMode(0) does nothing, because switchEditMode sees the view is
        // already in mode 0.
        dialog.setOnDismissListener(dialog1 -> {
            if (targetMode == 49) {
                return;
            }
            if (!faceDialogConfirmed) {
                switchMode(0);
            }
            faceDialogConfirmed = false;
        });
        dialog.show();
    }

    final void switchMode(int newMode) {
        // Ignored after finish or onDestroy has released the session.
        if (editorSession == null) {
            return;
        }
        final EditorViewBase oldView = currentView;
        if (switchEditMode(newMode)) {
            return;
        }
        editorSession.setMode(newMode);
        editMode = newMode;

        // The first view is shown at once. Otherwise the old view's panels animate out, and the
        // swap is posted to handler after that animation ends, so the old view is paused before
        // the new one appears.
        if (oldView == null) {
            setContentView(currentView);
            currentView.showPanels();
            currentView.scheduleHideLabel();
        } else {
            oldView.hidePanels(new SimpleAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            oldView.pauseDisplay();
                            oldView.onShow();
                            setContentView(currentView);
                            currentView.showPanels();
                            currentView.scheduleHideLabel();
                        }
                    });
                }
            });
        }
    }

    private void updateAdView() {
        // The save tip shows only when all three hold: not VIP, no reward credits left, and an ad
        // unlock has been used. For example, a non-VIP user with 0 credits after an ad unlock sees
        // it; one credit hides it.
        if (!GlobalState.isVip() && AdController.getInstance().getRewardCount() <= 0 && adUnlocked) {
            mainView.setSaveTipIcon(true);
        } else {
            mainView.setSaveTipIcon(false);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void handleActivityMessage(final Message msg) {
        switch (msg.what) {
            // Message 12290 saves without sharing, with a progress indicator; failures show the
            // save-failed toast.
            case 12290: {
                ThreadUtil.runWithProgress(EditorActivity.this, "", "", new Runnable() {
                    @Override
                    public void run() {
                        try {
                            saveImage(false);
                        } catch (Exception e) {
                            handler.post(() -> ToastUtil.show(GlobalState.context, R.string.file_save_failed));
                        }
                    }
                }, handler);

                break;
            }

            case 12295: {
                Analytics.logEvent(getApplicationContext(), "edit_save_click");
                // Set before the branches, so a share that follows this click waits for the ad
                // gate unless onRewarded clears it first.
                pendingSave = true;
                // Without an ad unlock the save goes ahead. With one, VIP users save directly, a
                // remaining reward credit is used up for this save, and otherwise the ad dialog is
                // shown.
                if (!adUnlocked) {
                    saveAndShare();
                } else {
                    if (GlobalState.isVip()) {
                        saveAndShare();
                    } else if (AdController.getInstance().getRewardCount() > 0) {
                        AdController.getInstance().consumeReward();
                        saveAndShare();
                    } else {
                        showAdDialog();
                    }
                }
                break;
            }

            default:
                super.handleActivityMessage(msg);
                break;
        }
    }

    @Override
    public void clearAdView() {
        // Hides the ad box only for VIP users, and only if the main view has it.
        if (GlobalState.isVip() && mainView != null) {
            if (mainView.findViewById(R.id.box_ad) != null) {
                mainView.findViewById(R.id.box_ad).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean isImmersiveEnabled() {
        return false;
    }

    @Override
    public void onAdClosed() {

    }

    @Override
    public void onAdShown() {

    }

    @Override
    public void onRewarded() {
        // Cleared so that, after the reward ad, the share opens without a further interstitial.
        pendingSave = false;
        saveAndShare();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Fragments see every result before this activity handles it.
        onFragmentResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Result from a face-point screen, carrying face info and the target mode. Modes
                // 49 and 11 give the info to the current view; the cast throws ClassCastException,
                // which is caught, if the view is of another type. Other modes move to the facial
                // outline model if needed, apply the info and switch to the mode. If no picture is
                // loaded, detection reruns instead.
                case 1:
                    try {
                        FaceInfo info = (FaceInfo) data.getParcelableExtra("face_info");
                        int mode = data.getIntExtra("target_mode", 0);
                        if (mode == 49) {
                            ((EditorViewBeautyMU) currentView).setFaceInfo(info);
                        } else if (mode == 11) {
                            ((EditorViewMakeUp) currentView).setFaceInfo(info);
                        } else {
                            if (editorSession != null && editorSession.isImageLoaded()) {
                                if (!(faceModel instanceof FacialOutlineModel)) {
                                    faceModel.release();
                                    faceModel = FaceModelFactory.createFacialOutline();
                                    editorSession.setFaceModel(faceModel);
                                }
                                applyFaceInfo(info);
                            } else {
                                detectFaces();
                            }
                            currentView.redrawDisplay();
                            switchMode(mode);
                        }
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    // A "toback" extra naming another activity is passed up to this screen's
                    // caller, which then ends. One naming this class, or no extra, keeps the
                    // editor open.
                    if (data != null && data.hasExtra("toback") && !EditorActivity.class.getCanonicalName().equals(data.getStringExtra("toback"))) {
                        Intent intent = new Intent();
                        intent.putExtra("toback", data.getStringExtra("toback"));
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                    break;
                case 3:
                    // Returning from the subscribe screen opened by the ad dialog retries the save
                    // and share.
                    saveAndShare();
                    break;
                default:
                    break;
            }
            // After any OK result, the share return type decides what comes next. Types 1, 2, 4
            // and 5 pass the same type to the caller and finish; type 3 opens stamp mode; any
            // other value does nothing.
            int returnType = data != null
                    ? data.getIntExtra("shareActivityReturnType", 0) : 0;
            Log.v("requestCode", "returnType：" + returnType);
            switch (returnType) {
                case 1:
                    Intent intent1 = new Intent();
                    intent1.putExtra("shareActivityReturnType", 1);
                    setResult(RESULT_OK, intent1);
                    finish();
                    break;
                case 2:
                    Intent intent2 = new Intent();
                    intent2.putExtra("shareActivityReturnType", 2);
                    setResult(RESULT_OK, intent2);
                    finish();
                    break;
                case 3:
                    Log.v("EditorActivity", "RETURN_TYPE_OPEN_STICKER");
                    switchMode(2);
                    break;
                case 4:
                    Intent intent4 = new Intent();
                    intent4.putExtra("shareActivityReturnType", 4);
                    setResult(RESULT_OK, intent4);
                    finish();
                    break;
                case 5:
                    Intent intent5 = new Intent();
                    intent5.putExtra("shareActivityReturnType", 5);
                    setResult(RESULT_OK, intent5);
                    finish();
                    break;
            }
        } else {
            // A cancelled face-point screen returns to the main view instead of leaving a face
            // mode without face info.
            if (requestCode == 1) {
                switchMode(0);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back key pressed.
     */
    @Override
    public void onBackPressed() {
        // The current view handles back first, for example to close a panel. If the engine is
        // inactive or the history is empty, the screen ends, with RESULT_OK only if something was
        // saved. Otherwise a quit dialog asks first. "Yes" gives the view one more chance to
        // handle back before finishing, and "No" does nothing.
        if (!currentView.handleBack()) {
            if (!currentView.isEngineActive() || editorSession.getHistory().size() == 0) {
                setResult(sharePath != null ? RESULT_OK : RESULT_CANCELED);
                finish();
            } else {
                Dialog dialog = DialogUtil.createConfirmDialog(
                        this,
                        getResources().getString(R.string.edt_lnl_quitmsg),
                        getResources().getString(R.string.dialog_str_yes),
                        getResources().getString(R.string.dialog_str_no),
                        view -> {
                            if (!currentView.handleBack()) {
                                finish();
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });
                dialog.show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers for EventBus so onShopResourceInfoEventAttached receives shop events;
        // onDestroy unregisters.
        EventBus.getDefault().register(this);
        initSdks();
        // Runs before detectFaces, which needs isExternalEdit to choose where the picture comes
        // from.
        parseIntentAction();

        AppConfig.getInstance().setCopyInput(false);

        getIntent().getStringExtra("activity_from");

        GlobalState.init(getApplicationContext(), GlobalState.config);
        editorSession = new EditorHost(this.getApplicationContext());
        editorSession.bind(this);

        // Every session starts with the real-time outline model; detectFaces may replace it.
        faceModel = FaceModelFactory.createRtFacialOutline();
        editorSession.setFaceModel(faceModel);
        mainView = new EditorViewMain(this, editorSession);
        mainView.showContent();

        mainView.setHandler(handler);
        mainView.setOnActionListener(actionListener);
        currentView = mainView;

        editMode = getIntent().getIntExtra("extra_switch_mode", 0);
        if (!EditModeUtil.isValidMode(editMode)) {
            editMode = 0;
        }
        // Modes 11 and 49 start from the main view, since they need a detected face and detection
        // has not run yet. For other modes, switchEditMode may find the picture not yet loaded and
        // then skips its face check.
        if (editMode == 11 || editMode == 49) {
            switchEditMode(0);
            editorSession.setMode(0);
        } else {
            switchEditMode(editMode);
            editorSession.setMode(editMode);
        }

        setContentView(currentView);

        getIntent().getIntExtra("share_from_activity", -1);

        // The makeup path sets the input uri and marks fromMakeupPath so the makeup view later
        // gets its template.
        if (editMode == 11) {
            String imagePath = getIntent().getStringExtra("path");
            inputUri = Uri.fromFile(new File(imagePath));
            this.fromMakeupPath = true;
        }
        // 检测脸
        detectFaces();

        getIntent().getIntExtra("shareActivityCallFromBrowse", 1);
        callFromGallery = getIntent().getIntExtra("shareActivityCallFromGallery", 1);

        initFromIntent();

        getIntent().getBooleanExtra("down_to_editor", false);

        // Built last; only the reward ad in showAdDialog uses it.
        loadingDialog = new CommonDialog(this);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(false);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);

        // Calls onShow on the current view, then releases the session unless finish already did.
        currentView.onShow();
        if (editorSession != null) {
            editorSession.release();
            editorSession = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // A picture sent by another app ends the screen when it leaves the foreground. The
        // exceptions are a pause caused by a screen this activity opened (shareReturning) and the
        // makeup mode.
        if (isExternalEdit && !shareReturning && 11 != currentView.getEditMode()) {
            finish();

        }
        if (currentView != null) {
            currentView.pauseDisplay();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 10 is the storage request. When it is denied, the dialog explains the need
        // if the system allows a rationale; otherwise it points to app settings.
        if (requestCode == 10) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showAskDialog(1);
                } else {
                    showAskDialog(2);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        // Registers this activity as the ad listener on each resume, so onRewarded reaches it.
        AdController.getInstance().attach(this);
        AdController.getInstance().setListener(this);

        AppConfig.getInstance().applySettings(SettingsStore.get(getApplicationContext()).read());

        // Cleared here, so only the screen launched next can protect an external edit from
        // onPause.
        shareReturning = false;
        if (needPermissionDialog) {
            PermissionUtils.requestStorage(this);
            needPermissionDialog = false;
        }
        currentView.resumeDisplay();

        // Ads are preloaded 2 seconds after resume rather than during it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AdManager.getInstance(getApplicationContext()).preload();
                ActionGate.getInstance().preload();
            }
        }, 2000);
        super.onResume();

        Analytics.logEvent(getApplicationContext(), "normalEdit_onresume");

        updateAdView();
    }

    @Subscribe
    public void onShopResourceInfoEventAttached(ResourceInfo shopResInfo) {
        // Shop events are handled only in makeup mode (11), where they go to the makeup view.
        if (currentView == null) {
            return;
        }
        if (currentView.getEditMode() == 11) {
            ((EditorViewMakeUp) currentView).onShopResourceInfoEventAttached(shopResInfo);
        }
    }

    @Override
    protected boolean isLtrForced() {
        return false;
    }

    protected void showAdDialog() {
        // Built on first use. "Watch ad" shows a reward ad, and onRewarded then continues the
        // save. "Subscribe" opens the subscribe screen with request code 3, and onActivityResult
        // then retries the save.
        if (adDialog == null) {
            adDialog = new AdDialog(this);
            adDialog.setCallback(new AdDialog.AdDialogCallback() {
                @Override
                public void onWatchAd() {
                    AdController.getInstance().setListener(EditorActivity.this);
                    AdController.getInstance().showRewardAd(null, loadingDialog, 0);
                    adDialog.dismiss();
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("from", "edit");
                    Analytics.logEventWithParams(getApplicationContext(), "choose_dialog_ads_click", map);
                }

                @Override
                public void onSubscribe() {
                    Intent intent = new Intent(EditorActivity.this, SubscribeActivity.class);
                    intent.putExtra("subscribe_from", "subscribe_from_editor");
                    startActivityForResult(intent, 3);
                    adDialog.dismiss();
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("from", "edit");
                    Analytics.logEventWithParams(getApplicationContext(), "choose_dialog_iap_click", map);
                }
            });

        }
        adDialog.show();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("from", "edit");
        Analytics.logEventWithParams(getApplicationContext(), "choose_dialog_onresume", map);
    }

    /**
     * Maps content uris of this app's own provider to file paths: "images/" by picture name,
     * "root/" and "files/" with containment checks, and any other uri through PathUtil. Returns
     * null when a path is refused or not found.
     */
    public String resolveFilePath(Uri uri) throws Exception {
        String path = null;
        String contentUri = "content://" + getPackageName() + ".provider/images/";
        String filesUri = "content://" + getPackageName() + ".provider/root/";
        String fileUri = "content://" + getPackageName() + ".provider/files/";
        // Decoded before the prefix checks, so the remainder holds real characters. For example,
        // "a%20b.jpg" becomes "a b.jpg", and URLDecoder also turns '+' into a space.
        String srcUri = URLDecoder.decode(uri.toString());
        if (srcUri.startsWith(contentUri)) {
            String picname = srcUri.substring(contentUri.length());
            path = PathUtil.getImagePath(EditorActivity.this, picname);
        } else if (srcUri.startsWith(filesUri)) {
            // The remainder is a path from the file system root, accepted only if its canonical
            // form stays inside shared storage (the external storage directory); an app-private
            // file such as "data/data/<package>/..." leaves path null.
            String picname = srcUri.substring(filesUri.length());
            File file = new File(picname);
            if (PathUtil.isInside(file, Environment.getExternalStorageDirectory())) {
                path = file.getAbsolutePath();
            }
        } else if (srcUri.startsWith(fileUri)) {
            // The remainder is resolved under getFilesDir() and accepted only if its canonical
            // form stays inside that directory. For example, with filesDir "/data/x/files",
            // "a/b.jpg" becomes "/data/x/files/a/b.jpg" and passes. "../y.jpg" resolves outside
            // and leaves path null.
            String picname = srcUri.substring(fileUri.length());
            File filesDir = getFilesDir();
            File file = new File(filesDir.getPath(), picname);
            if (PathUtil.isInside(file, filesDir)) {
                path = file.getAbsolutePath();
            }
        } else {
            path = PathUtil.getPathFromUri(EditorActivity.this, uri);
        }
        return path;
    }

}
