/*
 * Runs a photo-picking gallery screen that sends the chosen or freshly captured photo to one of
 * several editor screens, behind an ad gate, and manages a top banner. A picked photo goes through
 * onPhotoEvent, then openEditor, which runs EditorLaunchTask once ActionGate allows it; the target
 * screen comes from the "edit_function_id" extra. When a cutout template arrives in the intent,
 * the template must be downloaded first, and both DownloadManager callbacks and EventBus status
 * messages can finish that wait by opening the remembered photoPath. The photoHandling flag is
 * shared by every entry point and lets only one photo be handled between resumes.
 */
package com.cydelor.photoeditor.gallery;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cydelor.base.album.Property;
import com.melnetor.gallery.messageevent.PhotoEvent;
import com.melnetor.gallery.version2.GalleryActivity;
import com.cydelor.common.ads.manager.AdManager;
import com.cydelor.common.ads.interstitial.ActionGate;
import com.cydelor.common.event.EventMessage;
import analytics.Analytics;
import com.cydelor.advanceditor.editbase.AppConfig;
import com.cydelor.common.photoeditor.PhotoPathHelper;
import com.cydelor.common.ui.permission.PermissionUtils;
import com.cydelor.common.util.CommonUtil2;
import com.cydelor.common.util.ScreenInfo;
import com.cydelor.common.utils.ToastUtil;
import com.cydelor.common.utils.TipUtil;
import com.cydelor.common.view.CommonDialog;
import com.cydelor.editor.age.EditAgeActivity;
import com.cydelor.editor.artfilter.ArtFilterActivity;
import com.cydelor.editor.hair.EditHairActivity;
import com.cydelor.editor.stroke.EditComponentActivity;
import com.cydelor.fxeditor.EditorActivity;
import com.cydelor.store.extension.model.DownLoadType;
import com.cydelor.store.extension.model.DownloadListener;
import com.cydelor.store.extension.model.DownloadManager;
import com.cydelor.store.extension.model.DownloadPaths;
import com.cydelor.store.extension.model.TemplateItem;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import picture.editor.pictureeditor.pics.fx.R;

public class GalleryActivityExtend extends GalleryActivity {
    private static final String TAG = "GalleryActivityExtend";
    /**
     * Intent key for the cutout template, read from the incoming intent in onCreate and forwarded
     * unchanged to the cutout editor in EditorLaunchTask.
     */
    private static final String EXTRA_TRANSFER_CUTOUT_TEMPLATE = "cutout_template";
    private AppConfig photoEditor = AppConfig.getInstance();
    private String fromActivity;
    private RelativeLayout bannerLayout;
    private AdManager adManager;

    /**
     * Target of the current camera capture; onSaveInstanceState and onRestoreInstanceState keep it
     * so onActivityResult can still find the photo if the screen is recreated while the camera is
     * open.
     */
    private File captureFile;
    private boolean awaitingCameraPermission;
    /**
     * Handed to the CameraItem added in initControls. With the permission it starts capture at
     * once; without it, it sets awaitingCameraPermission so onRequestPermissionsResult can start
     * the capture after request 1100 is granted.
     */
    private final Runnable cameraRunnable = () -> {
        if (isFinishing()) {
            return;
        }
        if (PermissionUtils.hasPermission(GalleryActivityExtend.this, Manifest.permission.CAMERA)) {
            captureFile = createCaptureFile();
            CameraItem.startCamera(GalleryActivityExtend.this, MediaStore.ACTION_IMAGE_CAPTURE, captureFile);
        } else {
            String[] permissions = {Manifest.permission.CAMERA};
            awaitingCameraPermission = true;
            PermissionUtils.requestPermissions(GalleryActivityExtend.this, permissions, 1100);
        }
        Analytics.onEvent(getApplicationContext(), "album_camare_click");
    };

    private TemplateItem cutoutTemplate;
    /**
     * Set only by the EventBus timeout status; while true, the next photo pick restarts the
     * download instead of just waiting behind the loading dialog.
     */
    private boolean downloadTimedOut;
    /**
     * Remembered at pick time so a download that finishes later can still open the photo the user
     * chose.
     */
    private String photoPath;
    /**
     * Guard against handling more than one photo. It is set on pick, on pause and when the editor
     * launches, and cleared on resume or after a failed download.
     */
    private boolean photoHandling;
    private CommonDialog loadingDialog;

    /**
     * Builds the template directory path plus the template's file name, or returns null when no
     * cutout template was passed in.
     */
    private String getTemplateFilePath() {
        if (cutoutTemplate != null) {
            return PhotoPathHelper.getTemplateDir(this) + File.separator + cutoutTemplate.getFileName();
        }
        return null;
    }
    /**
     * Editor start is deferred to ActionGate with gate code 1, so any ad can run before
     * EditorLaunchTask opens the editor for this path.
     */
    private void openEditor(String path) {
        ActionGate.getInstance().runAfterAd(this, new EditorLaunchTask(this, path), 1);
    }
    private void showNetworkError() {
        ToastUtil.showToast(this, R.string.sns_msg_network_unavailable, ", err:1003");
    }

    /**
     * A path that does not start with "/" counts as ready without any file check. An absolute path
     * counts as ready only if it holds layout.json, so "/x/tpl" is ready only when
     * "/x/tpl/layout.json" exists.
     */
    private boolean isResourceReady(String path) {
        Log.d(TAG, "RootPath: " + path);
        if (!path.startsWith("/")) {
            return true;
        }
        boolean available = !TextUtils.isEmpty(path);
        available &= new File(path + "/layout.json").exists();
        Log.d(TAG, "isResourceReady: " + available);

        return available;
    }

    /**
     * Shows the loading dialog and downloads the template as a 7Z package into the given path.
     * Both outcomes are posted to the main thread because they touch the dialog and start
     * activities. Success opens the remembered photoPath. Failure clears photoHandling so the user
     * can pick again, which retries.
     */
    private void downloadTemplate(String path, TemplateItem templateItem) {
        showLoading();
        DownloadManager.getInstance().download(String.valueOf(templateItem.getId()),
                DownloadPaths.getDownloadUrl(this, templateItem.getPackageUrl()),
                path, (int) templateItem.getPackageSize(), DownLoadType._7Z,
                new DownloadListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onProgress(int progress) {
                    }

                    @Override
                    public void onFinish(String s) {
                        Log.d(TAG, "DOWNLOAD_SUCCESS");
                        runOnUiThread(() -> {
                            dismissLoading();
                            openEditor(photoPath);
                        });
                    }

                    @Override
                    public void onFailure(String s) {
                        Log.d(TAG, "DOWNLOAD_TIMEOUT");
                        runOnUiThread(() -> {
                            photoHandling = false;
                            dismissLoading();
                            showNetworkError();
                        });
                    }
                });
    }

    /**
     * The name uses whole seconds, so 12345678 ms gives "_12345.jpg", and two captures in the same
     * second map to one file.
     */
    public static File createCaptureFile() {
        return new File(Environment.getExternalStorageDirectory(), "PicsFX_" + System.currentTimeMillis() / 1000 + ".jpg");
    }

    protected final void dismissLoading() {
        loadingDialog.dismiss();
    }

    /**
     * True only with a template whose folder is not still being downloaded and passes
     * isResourceReady; with no template it is always false.
     */
    public boolean isTemplateAvailable() {
        boolean available = false;
        if (cutoutTemplate != null) {
            String rootPath = getTemplateFilePath();
            available = !DownloadManager.getInstance().isDownloading(rootPath) && isResourceReady(rootPath);
            Log.d(TAG, "RootPath: " + rootPath + " available. ");
        }
        return available;
    }

    protected final boolean isLoadingShowing() {
        return loadingDialog != null && loadingDialog.isShowing();
    }

    /**
     * Does nothing before onCreate has built the dialog, and does not call show again while it is
     * already visible.
     */
    protected final void showLoading() {
        if (loadingDialog == null) {
            return;
        }

        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }




    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(com.cydelor.mediabridgelib.R.anim.slide_in_back,
                com.cydelor.mediabridgelib.R.anim.slide_out_back);
    }

    /**
     * Switches the base gallery's property to media mode 1 and adds the camera tile before the
     * base initControls runs. The banner overlay is added after it, on top of the base layout.
     */
    @Override
    protected void initControls() {
        Property property = getMProperty();
        property.setMediaMode(1);
        property.getExtraItems().add(new CameraItem(this, cameraRunnable));
        super.initControls();
        // The banner slot (top_banner_50) lies over the base screen's own layout.
        addContentView(LayoutInflater.from(this).inflate(R.layout.activity_gallery_mv_content_layout, null),
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Called by payReceiver to empty and hide the banner container.
     */
    public void clearAdView() {
        bannerLayout.removeAllViews();
        bannerLayout.setVisibility(View.GONE);
    }

    public void initAds() {

    }


    /**
     * For request code 563 or 258 the code opens the capture file in the editor, but only if a
     * capture target is set and the file exists. Every result is still passed to the base class
     * afterwards.
     */
    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        if (i == 563 || i == 258) {
            if (captureFile != null && captureFile.exists()) {
                openEditor(captureFile.getPath());
            }
        } else if (i == 4098 && intent != null && intent.hasExtra("toback")
                && !GalleryActivityExtend.class.getCanonicalName().equals(intent.getStringExtra("toback"))) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("toback", intent.getStringExtra("toback"));
            setResult(RESULT_OK, resultIntent);
            finish();
        }
        super.onActivityResult(i, i2, intent);
    }

    @Override
    public void onBackPressed() {
        // Back goes through ActionGate with gate code 2 before the screen closes, the same path as
        // the top back button in onClick.
        ActionGate.getInstance().runAfterAd(this, new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 2);
    }

    @Override
    public void onClick(View view) {
        if (view == getMGalleryLayout().getGalleryTopBackBtn()) {

            ActionGate.getInstance().runAfterAd(this, new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 2);
        } else {
            super.onClick(view);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Screen size and application context are written into the shared AppConfig singleton
        // after the base class has been created.
        super.onCreate(savedInstanceState);
        ScreenInfo screenInfo = CommonUtil2.getScreenInfo(getApplicationContext());
        photoEditor.screenWidth = screenInfo.getWidth();
        photoEditor.screenHeight = screenInfo.getHeight();
        photoEditor.appContext = getApplicationContext();

        // The local receiver for the ad-payment action is registered here and unregistered in
        // onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(payReceiver, new IntentFilter(getPackageName() + ".pay.for.ad.success"));
        adManager = AdManager.getInstance(getApplicationContext());
        bannerLayout = findViewById(R.id.top_banner_50);

        fromActivity = getIntent().getStringExtra("activity_from");
        // Null when no cutout template was passed, in which case a picked photo goes straight to
        // the editor.
        cutoutTemplate = getIntent().getParcelableExtra(EXTRA_TRANSFER_CUTOUT_TEMPLATE);

        // The dialog cannot be cancelled by touch or back, so the wait for a template download
        // ends only through a download result.
        loadingDialog = new CommonDialog(this);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(false);
        EventBus.getDefault().register(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(payReceiver);
        EventBus.getDefault().unregister(this);
    }



    /**
     * Handles download status messages whose text parses as an integer. Code 1 opens the editor
     * only when the loading dialog is showing, meaning a photo was picked while waiting. Code 2
     * records the timeout so the next pick retries.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBus(EventMessage msg) {
        try {
            switch (Integer.parseInt(msg.getMessage())) {
                case 1:
                    Log.d(TAG, "listen DOWNLOAD_SUCCESS");
                    if (!isFinishing() && isLoadingShowing()) {
                        dismissLoading();
                        openEditor(photoPath);
                    }
                    break;

                case 2:
                    Log.d(TAG, "listen DOWNLOAD_TIMEOUT");
                    downloadTimedOut = true;
                    photoHandling = false;
                    dismissLoading();
                    showNetworkError();
                    break;

                case 5:
                    Log.d(TAG, "listen DOWNLOADING");
                    break;

                default:
                    break;
            }
        } catch (NumberFormatException e) {
            // Not a download status code
        }
    }

    /**
     * Pauses banner 758 and blocks photo picks until onResume clears the flag.
     */
    @Override
    protected void onPause() {
        super.onPause();
        adManager.pauseBanner(758);
        photoHandling = true;
    }

    /**
     * Ignores picks while another photo is being handled. For example, with a template still
     * downloading and no timeout, the pick only shows the loading dialog and stores photoPath. The
     * EventBus success status then opens the editor for that path.
     */
    @Override
    public void onPhotoEvent(PhotoEvent event) {
        if (photoHandling) {
            return;
        }
        photoHandling = true;

        String path = event.getPhotoInfo()._data;
        photoPath = path;

        // 切图编辑处理
        if (cutoutTemplate != null) {
            // 判断是否有可用资源且已下载
            if (isTemplateAvailable()) {
                openEditor(path);
            } else if (downloadTimedOut) {
                // 超时后重试下载
                downloadTemplate(getTemplateFilePath(), cutoutTemplate);
            } else {
                // 无资源展示加载框
                showLoading();
            }
        } else {
            openEditor(path);
        }
    }

    /**
     * Only the first permission in the result is examined. Without the pending flag, a grant does
     * not start the camera. A denial shows the settings tip only for request code 1100.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissions == null || permissions.length < 1) {
            return;
        }
        String permission = permissions[0];
        switch (permission) {
            case Manifest.permission.CAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The camera starts only if the runnable asked for permission, and the flag is
                    // cleared first so a repeated callback cannot open a second capture.
                    if (awaitingCameraPermission) {
                        awaitingCameraPermission = false;
                        captureFile = createCaptureFile();
                        CameraItem.startCamera(this, MediaStore.ACTION_IMAGE_CAPTURE, captureFile);
                    }
                } else {
                    if (requestCode == 1100) {
                        TipUtil.showTip(this, R.string.request_setting_camera_permission);
                    }
                }
                break;
        }
    }

    /**
     * The path is restored only if no capture target has been set since the screen was created.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String captureName = savedInstanceState.getString(":capture_file_path:");
        if (!TextUtils.isEmpty(captureName) && captureFile == null) {
            captureFile = new File(captureName);
        }
    }


    /**
     * Shows banner 758 in the overlay container and re-enables photo picks, which were blocked by
     * onPause or by an editor launch.
     */
    @Override
    protected void onResume() {
        super.onResume();
        adManager.showBanner(758, bannerLayout);
        photoHandling = false;
        Analytics.onEventWithParam(getApplicationContext(), "album_onresume", "from", fromActivity);
    }

    /**
     * Saved under the same key that onRestoreInstanceState reads.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (captureFile != null) {
            outState.putString(":capture_file_path:", captureFile.getPath());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Every activity started for a result from this screen uses the slide-in transition, and
     * finish pairs it with the slide-back transition.
     */
    @Override
    public void startActivityForResult(Intent intent, int i) {
        super.startActivityForResult(intent, i);
        overridePendingTransition(com.cydelor.mediabridgelib.R.anim.slide_in,
                com.cydelor.mediabridgelib.R.anim.slide_out);
    }

    private BroadcastReceiver payReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            GalleryActivityExtend.this.clearAdView();
        }
    };

    /**
     * Chooses the editor from the "edit_function_id" extra: 1 hair, 2 age, 3 art filter, 4 cutout
     * with the forwarded template, 5 stroke. Any other value, including the default 0, opens
     * EditorActivity. Only that EditorActivity intent carries "activity_from", because cases 1 to
     * 5 replace the intent.
     */
    private class EditorLaunchTask implements Runnable {
        private Context context;
        private String path;

        public EditorLaunchTask(Context context, String path) {
            this.context = context;
            this.path = path;
        }

        @Override
        public void run() {
            // Marks the photo as handled so further picks are ignored until onResume runs again
            // after returning from the editor.
            photoHandling = true;
            int function = getIntent().getIntExtra("edit_function_id", 0);
            Intent intent = new Intent(context, EditorActivity.class);
            intent.putExtra("activity_from"
                    , fromActivity);
            switch (function) {
                case 1:
                    intent = new Intent(context, EditHairActivity.class);
                    Analytics.onEventWithParam(getApplicationContext(), "effectEdit_onresume",
                            "type", "hair");
                    break;

                case 2:
                    intent = new Intent(context, EditAgeActivity.class);
                    Analytics.onEventWithParam(getApplicationContext(), "effectEdit_onresume",
                            "type", "aging");
                    break;

                case 3:
                    intent = new Intent(context, ArtFilterActivity.class);
                    Analytics.onEventWithParam(getApplicationContext(), "effectEdit_onresume",
                            "type", "artistic");
                    break;

                case 4:
                    intent = new Intent(context, EditComponentActivity.class);
                    intent.putExtra("component_prefer_function_id"
                            , 0);
                    intent.putExtra(EXTRA_TRANSFER_CUTOUT_TEMPLATE
                            , (Parcelable) getIntent().getParcelableExtra(EXTRA_TRANSFER_CUTOUT_TEMPLATE));
                    Analytics.onEventWithParam(getApplicationContext(), "effectEdit_onresume",
                            "type", "cutout");
                    break;

                case 5:
                    intent = new Intent(context, EditComponentActivity.class);
                    intent.putExtra("component_prefer_function_id"
                            , 2);
                    Analytics.onEventWithParam(getApplicationContext(), "effectEdit_onresume",
                            "type", "stroke");
                    break;

                default:
                    intent.putExtra("extra_switch_mode"
                            , getIntent().getIntExtra("extra_switch_mode", 0));
                    intent.putExtra("makeup_resfolder_name"
                            , getIntent().getStringExtra("makeup_resfolder_name"));
                    break;
            }
            // These extras are added to whichever editor intent was chosen. For the default case
            // they rewrite the switch-mode and makeup-folder values with the same data.
            intent.putExtra("path", path);
            intent.putExtra("extra_switch_mode"
                    , getIntent().getIntExtra("extra_switch_mode", 0));
            intent.putExtra("makeup_resfolder_name"
                    , getIntent().getStringExtra("makeup_resfolder_name"));
            intent.putExtra("sticker_type", getIntent().getStringExtra("sticker_type"));
            // Request code 4098 is what onActivityResult checks to pass a "toback" target on up
            // the chain.
            startActivityForResult(intent, 4098);
        }
    }
}
