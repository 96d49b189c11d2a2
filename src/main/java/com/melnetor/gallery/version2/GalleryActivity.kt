/*
 * An activity that browses device media, switching between a list of folders (buckets) and the
 * media inside one bucket. It hosts a layout object chosen by a global flag and registers as a
 * client of a shared data server, which pushes refreshed buckets through onMediaDataAttached.
 * Storage permission gates setup: doWithPermission runs once, from onCreate, the permission result
 * or onResume. After that, onResume re-registers and refreshes, and onPause unregisters. A picked
 * or captured photo becomes a PhotoEvent, which either returns its URI to the caller and finishes,
 * or is recorded in mClickPhotoInfoList for subclasses. Denied permissions open a dialog that
 * either asks again or opens app settings.
 */
package com.melnetor.gallery.version2

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.StrictMode
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.CallSuper
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import com.melnetor.gallery.GalleryCallback
import com.melnetor.gallery.GalleryDataServer
import com.melnetor.gallery.GalleryUtil
import com.melnetor.gallery.TabMode
import com.melnetor.gallery.callback.Callback
import com.melnetor.gallery.messageevent.EnsureDataValidEvent
import com.melnetor.gallery.messageevent.ITabInfo
import com.melnetor.gallery.messageevent.PhotoEvent
import com.melnetor.gallery.messageevent.TabInfoEvent
import com.melnetor.gallery.messageevent.ToCameraEvent
import com.melnetor.gallery.util.GalleryDamageDetect
import com.melnetor.gallery.util.GalleryFaceDetect
import com.melnetor.gallery.util.Utils
import com.cydelor.base.BaseEditActivity
import com.cydelor.base.FullscreenHelper
import com.cydelor.base.album.PhotoInfo
import com.cydelor.base.album.Property
import com.cydelor.common.utils.DebounceUtils
import com.cydelor.ai.util.FileUtils
import com.cydelor.common.utils.Logger2
import com.cydelor.common.utils.StoragePermissionHelper
import config.GalleryState
import databinding.GalleryBinding
import com.cydelor.common.util.ScreenInfo
import permission.CameraPermissionHelper
import we.AigcIds
import com.cydelor.edit.StringRes2
import res.ThemeResources
import res.ViewIds
import java.io.File

open class GalleryActivity : BaseEditActivity(), View.OnClickListener,
    GalleryDataServer.MediaUpdateListener, Callback {
    companion object {
        const val TAG = "GalleryActivity"

        private const val TAG_RECENT = "tag_recent_items"

        /**
         * Kept in the companion object, so it is shared by every instance of this activity and
         * outlives any single one.
         */
        var mMaxIndex = 0

        @JvmField
        var mSelectPhotoMap: MutableMap<Int, Int> = mutableMapOf()
        /**
         * Writes only when newId is non-null, so a null leaves the old entry in place, and a
         * repeated index overwrites. Example: updateSelect(3, 17) then updateSelect(3, null)
         * leaves 3 -> 17.
         */
        fun updateSelect(mSelectedIndex: Int, newId: Int?) {
            newId?.let {
                mSelectPhotoMap[mSelectedIndex] = it
            }
        }
    }

    protected val mGalleryDataServer by lazy {
        GalleryDataServer.getInstance(this)
    }
    /**
     * The implementation is fixed on first access, which is initControls inside onCreate. By then
     * onRestoreInstanceStateLogic has already restored faceTabSwitch, so a recreated activity gets
     * the same layout type.
     */
    protected val mGalleryLayout: IGalleryLayout by lazy {
        if (GalleryState.faceTabSwitch) GalleryLayout(
            this,
            mProperty
        ) else GalleryLayoutEx(this, mProperty)
    }

    /**
     * True only for GET_CONTENT or PICK launches. It forces mediaMode 1 in onCreate and makes
     * onPhotoEvent return the first pick to the caller.
     */
    protected val mIsGetContentAction: Boolean by lazy {
        !TextUtils.isEmpty(intent.action) && (Intent.ACTION_GET_CONTENT == intent.action || Intent.ACTION_PICK == intent.action)
    }

    /**
     * On recreation, onRestoreInstanceStateLogic copies the saved property back into the intent
     * before this is first read. With no extra, a default Property is used.
     */
    protected val mProperty: Property by lazy {
        intent.getParcelableExtra<Property>("key_gallery_property") ?: Property()
    }
    /**
     * Starts as an empty bucket and is later replaced by onPhotoFolderClick or re-resolved in
     * onMediaDataAttached.
     */
    protected var mBucketInfo: GalleryUtil.BucketInfo? = GalleryUtil.BucketInfo()

    private var permissionDialog: Dialog? = null
    private val binding by lazy {
        GalleryBinding.inflate(layoutInflater)
    }

    /**
     * Stops onResume from repeating doWithPermission once onCreate or the permission result has
     * already run it.
     */
    protected var mInitializationWithPermissionGranted = false

    /**
     * Called at the end of every onResume, so the add-more entry follows permission changes made
     * while the activity was paused.
     */
    private fun checkPermissionState() {
        // The add-more entry is shown only in storage permission state 2
        if (StoragePermissionHelper.getPermissionState(this) != 2) {
            mGalleryLayout.getAddMorePhoto().visibility = View.GONE
        } else {
            mGalleryLayout.getAddMorePhoto().visibility = View.VISIBLE
        }
    }

    private var addMorePhoto: View? = null

    /**
     * Notched screens and deep-status mode use the deep-status variant; every other case keeps the
     * base behavior.
     */
    override fun fullscreenDefaultShowState() {
        if (FullscreenHelper.isNotchScreen() || FullscreenHelper.isDeepStatusEnabled()) {
            fullscreenImplyShowStateWithDeepStatus()
        } else {
            super.fullscreenDefaultShowState()
        }
    }

    override fun hasNotchInOppo(): Boolean? {
        return packageManager.hasSystemFeature("com.oppo.feature.screen.heteromorphism")
    }

    /**
     * Saved state is applied before super.onCreate and before any lazy property is read, so the
     * patched intent and layout flag are used. mediaMode is set before the permission branch,
     * which is the first point where data can load.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        GalleryFaceDetect.get()
        GalleryDamageDetect.get()
        savedInstanceState?.let {
            onRestoreInstanceStateLogic(it)
        }
        super.onCreate(savedInstanceState)
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
        builder.detectFileUriExposure()
        setContentView(binding.root)
        initControls()
        mGalleryDataServer.mediaMode =
            if (mIsGetContentAction) 1 else mProperty.mediaMode
        // Without permission only a request is made. Setup then happens from
        // onRequestPermissionsResult or the next onResume once the permission is held.
        if (StoragePermissionHelper.hasPermission(this)) {
            doWithPermission()
        } else {
            StoragePermissionHelper.requestPermission(this)
        }
    }

    /**
     * The layout gets the first chance to consume back, for example to leave a nested view. The
     * activity finishes only if the layout does not consume it. The actively flag is not read
     * here.
     */
    protected open fun OnBackClick(actively: Boolean) {
        if (mGalleryLayout != null) {
            if (mGalleryLayout.onBackPressed()) {
                return
            }
        }
        finish()
    }

    fun changeToTab(@TabMode tab: Int) {
        mGalleryLayout.changeToTab(tab)
    }

    val tabInfo: ITabInfo
        get() = mGalleryLayout.getTabInfo()

    /**
     * EXTRA_OUTPUT is kept before launch because a camera that writes to that URI may return a
     * null intent. onActivityResult then relies on mUriThridPart. A failed launch is only printed.
     */
    protected open fun doWithCameraPermission() {
        val cameraIntent =
            Utils.getIntent(applicationContext, Utils.TYPE.CAMERA)
        mUriThridPart = cameraIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)
        try {
            startActivityForResult(
                cameraIntent,
                258
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * All clients are removed first so no listener from an earlier pass stays registered. Browsing
     * starts only when the intent carries no data URI, but the initialized flag is set either way.
     */
    protected fun doWithPermission() {
        mGalleryDataServer.removeAllClients()
        if (intent.data == null) {
            jumpToRecentPhotoFolder()
            mGalleryDataServer?.addClientListener(this@GalleryActivity)
        }
        mInitializationWithPermissionGranted = true
    }

    fun enableItemForeground(enable: Boolean) {
        mGalleryLayout.enableItemForeground(enable)
    }

    /**
     * Every exit path, including the result-returning ones, clears the click list, then stops the
     * data server and saves both detectors after the base finish.
     */
    override fun finish() {
        mClickPhotoInfoList.clear()
        super.finish()
        mGalleryDataServer.finish()
        GalleryFaceDetect.save()
        GalleryDamageDetect.save()
    }

    /**
     * -1 means no request is pending. A result whose code matches is passed on unchanged as this
     * activity's own result.
     */
    var mCurrentRequestCode = -1

    /**
     * Open so subclasses can supply their own list. It is cleared in finish.
     */
    protected open val mClickPhotoInfoList: MutableList<PhotoInfo> = java.util.ArrayList()

    /**
     * True while one bucket's media is shown, false while the folder list is shown. It is set by
     * onFolderAttach and resynced from the layout in onPause.
     */
    protected var mIsShowPhoto = false
    protected var mDataBuckets: List<GalleryUtil.BucketInfo>? = null
    protected var mUriThridPart: Uri? = null

    /**
     * Subclasses must call through because the layout view and click listeners are attached here.
     * The title listener is added later in jumpToRecentPhotoFolder, after permission.
     */
    @CallSuper
    protected open fun initControls() {
        // The status bar spacer is resized only when the notch height differs from the standard
        // status bar height.
        if (statusBarHeightNotch != ScreenInfo.statusBarHeight) {
            binding.statusBarView.layoutParams.height = statusBarHeightNotch
        }
        // Height 0 with top and bottom constraints lets ConstraintLayout stretch the gallery
        // between the status bar spacer and the bottom of the root.
        val layoutParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0)
        layoutParams.topToBottom = binding.statusBarView.id
        layoutParams.bottomToBottom = binding.root.id
        binding.galleryContainer.addView(mGalleryLayout.getLayoutView(), layoutParams)
        mGalleryLayout.getGalleryTopBackBtn().setOnClickListener(this)
        mGalleryLayout.getAddMorePhoto().setOnClickListener(this)
    }

    /**
     * Enters media mode for the current bucket, then makes the title a folder toggle. Until then,
     * title taps do nothing.
     */
    protected fun jumpToRecentPhotoFolder() {
        onFolderAttach(false)
        mGalleryLayout.getLayoutTopTitle().setOnClickListener(this)
    }

    /**
     * Results that are not OK go only to the base class. A null intent is dropped, without the
     * base call, unless it is a 258 result with a stored output URI. A code matching
     * mCurrentRequestCode is checked first, even if it is 258.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        if (data == null && !(requestCode == 258 && mUriThridPart != null)) {
            return
        }
        if (requestCode == mCurrentRequestCode) {
            mCurrentRequestCode = -1
            setResult(RESULT_OK, data)
            finish()
            return
        } else if (requestCode == 258 && (mUriThridPart != null || data?.data != null)) {
            val info = PhotoInfo()
            val uri = if (mUriThridPart != null) mUriThridPart else data?.data
            info.uriStr = uri.toString()
            info._data = FileUtils.getPathFromUri(this, uri)
            onPhotoEvent(PhotoEvent(info))
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        OnBackClick(false)
    }

    /**
     * Rapid repeat clicks are dropped. Views are matched by identity against the layout's own
     * back, title and add-more views.
     */
    override fun onClick(v: View) {
        if (DebounceUtils.isFastClick()) {
            return
        }
        if (v == mGalleryLayout.getGalleryTopBackBtn()) {
            OnBackClick(true)
        } else if (v == mGalleryLayout.getLayoutTopTitle()) {
            onFolderClick()
        } else if (v == mGalleryLayout.getAddMorePhoto()) {
            StoragePermissionHelper.requestPermission(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mGalleryLayout.onDetach()
    }

    override fun onEnsureDataValidEvent(event: EnsureDataValidEvent) {}

    /**
     * The title shows the folder heading in folder mode and the bucket name in media mode. The
     * arrow image level is 0 for media mode and 1 for folder mode.
     */
    override fun onFolderAttach(isShowFolder: Boolean) {
        mIsShowPhoto = !isShowFolder
        mGalleryLayout.getGalleryTopTitleTv().text =
            if (isShowFolder) getText(StringRes2.FOLDER_TITLE) else if (mBucketInfo != null) mBucketInfo!!.bucket_display_name else null
        mGalleryLayout.getGalleryTopFolderArrowBtn().setImageLevel(if (mIsShowPhoto) 0 else 1)
    }

    /**
     * In media mode it shows the buckets cached from the last data push and asks for a refresh,
     * which arrives later through onMediaDataAttached. It does nothing while the folder layout is
     * already visible. In folder mode it goes back to the current bucket.
     */
    protected fun onFolderClick() {
        if (mIsShowPhoto) {
            if (mGalleryLayout.getFolderLayout().visibility == View.VISIBLE) return
            mGalleryDataServer?.refreshData()
            if (mDataBuckets != null) mGalleryLayout?.showFolder(mDataBuckets)
        } else {
            if (mBucketInfo != null) {
                mGalleryLayout.showMedia(mBucketInfo)
            }
        }
    }

    /**
     * Re-resolves the current bucket against fresh data. An empty item list maps to the server's
     * custom bucket; otherwise the bucket is looked up by id. A bucket whose innerItem is null is
     * kept as it is.
     */
    override fun onMediaDataAttached(galleryDataServer: GalleryDataServer) {
        mDataBuckets = galleryDataServer.dataBuckets
        if (mBucketInfo != null && mBucketInfo!!.innerItem != null) {
            var newBucket: GalleryUtil.BucketInfo? = null
            if (mBucketInfo!!.innerItem?.size == 0) {
                newBucket = galleryDataServer.customBucket
            } else {
                newBucket = galleryDataServer.getBucket(mBucketInfo!!.bucket_id)
            }
            mBucketInfo = newBucket
        }
        // If re-resolving yields null, an empty bucket is used so the code below and showMedia
        // never see null.
        if (mBucketInfo == null) {
            mBucketInfo =
                GalleryUtil.BucketInfo()
        }
        if (mIsShowPhoto) {
            Logger2.d(
                TAG,
                "isShow Photo update photo: " + mBucketInfo?.innerItem?.size
            )
            if (mGalleryLayout != null) {
                showMedia(mBucketInfo)
                onFolderAttach(false)
            }
        } else {
            mGalleryLayout.showFolder(mDataBuckets)
        }
    }

    /**
     * Clears the global callback and unregisters. It records whether folders are showing so
     * onMediaDataAttached picks the right view after onResume refreshes.
     */
    override fun onPause() {
        GalleryCallback.callback = null
        mGalleryDataServer.removeClient(this)
        mIsShowPhoto = !mGalleryLayout.isFolderShowing()
        super.onPause()
    }

    /**
     * Subclasses must call through so the photo is recorded. For picks or web launches the event
     * URI becomes the result and the activity finishes.
     */
    @CallSuper
    override fun onPhotoEvent(event: PhotoEvent) {
        mClickPhotoInfoList.add(event.photoInfo)
        if (mIsGetContentAction || intent.getBooleanExtra("from_web", false)) {
            val mIntent = Intent()
            mIntent.data = event.uri
            setResult(RESULT_OK, mIntent)
            finish()
        }
    }

    override fun onPhotoFolderClick(bucketInfo: GalleryUtil.BucketInfo) {
        Log.d(
            TAG,
            "bucketInfo=" + bucketInfo.bucket_display_name + "," + bucketInfo.bucket_id
        )
        mBucketInfo = bucketInfo
        showMedia(bucketInfo)
    }

    /**
     * An empty grantResults counts as a denial. When a rationale should be shown, the dialog asks
     * again (types 1 and 2); otherwise it points to app settings (types 4 and 5).
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            1 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                doWithCameraPermission()
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.CAMERA
                    )
                ) {
                    showAskDialog(1)
                } else {
                    showAskDialog(4)
                }
            }
            10 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                doWithPermission()
            } else {
                if (StoragePermissionHelper.shouldShowRationale(this)) {
                    showAskDialog(2)
                } else {
                    showAskDialog(5)
                }
            }
        }
    }

    /**
     * Writes saved values back into the intent and global state so the lazy properties read them.
     * A missing faceTabSwitch key restores false.
     */
    open fun onRestoreInstanceStateLogic(savedInstanceState: Bundle) {
        if (savedInstanceState.containsKey("action")) {
            intent.action = savedInstanceState.getString("action")
        }
        if (savedInstanceState.containsKey("key_gallery_property")) {
            val property = savedInstanceState.getParcelable<Property>("key_gallery_property")
            intent.putExtra("key_gallery_property", property)
        }
        GalleryState.faceTabSwitch = savedInstanceState.getBoolean("faceTabSwitch")
    }

    /**
     * The callback is set before super.onResume. An open permission dialog is dismissed once
     * storage permission is held, which is how a settings-type dialog closes after the user
     * returns.
     */
    override fun onResume() {
        GalleryCallback.callback = this
        super.onResume()

        if (StoragePermissionHelper.hasPermission(this)) {
            if (permissionDialog != null && permissionDialog!!.isShowing) {
                permissionDialog!!.dismiss()
            }
            if (!mInitializationWithPermissionGranted) {
                doWithPermission()
            }
            mGalleryDataServer.addClientListener(this)
            mGalleryDataServer.refreshData()
        }
        checkPermissionState()
    }

    /**
     * The action is saved only for pick launches. This matches the keys
     * onRestoreInstanceStateLogic reads.
     */
    @SuppressLint("MissingSuperCall")
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Log.e(TAG, "onSaveInstanceState trigger")
        if (mProperty != null) {
            outState.putParcelable("propertyObj", mProperty)
        }
        outState.putParcelable("key_gallery_property", mProperty)
        if (mIsGetContentAction
            && !TextUtils.isEmpty(intent.action)
        ) {
            outState.putString("action", intent.action)
        }
        outState.putBoolean("faceTabSwitch", GalleryState.faceTabSwitch)
    }

    override fun onTabPageShowEvent(event: TabInfoEvent) {}

    fun setTabCallback(callback: TabCallBack) {
        if (mProperty == null) return
        if (mGalleryLayout != null) {
            mGalleryLayout.setTabCallback(callback)
        }
    }

    /**
     * The camera intent is limited to this app's package. If that launch throws,
     * doWithCameraPermission launches the same kind of intent without the package limit.
     */
    override fun onToCameraEvent(event: ToCameraEvent) {
        val intent = Utils.getIntent(applicationContext, Utils.TYPE.CAMERA)
        mUriThridPart = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)
        intent.setPackage(packageName)
        try {
            startActivityForResult(intent, 258)
        } catch (e: Exception) {
            doWithCameraPermission()
        }
    }

    override fun onPortraitFaceLoading(finished: Boolean, hasFace: Boolean) {}

    // types: 1/2 ask again for camera/storage, 4/5 send the user to the app settings for camera/storage
    private fun showAskDialog(types: Int) {
        if (permissionDialog != null) {
            if (permissionDialog!!.isShowing) {
                permissionDialog!!.dismiss()
            }
        }
        // A fresh dialog is built on each call after any visible one is dismissed. It cannot be
        // cancelled, so only its two buttons close it.
        permissionDialog = Dialog(this, ThemeResources.DIALOG_THEME)
        permissionDialog!!.setContentView(AigcIds.PERMISSION_DIALOG_LAYOUT)
        val messageTv: TextView = permissionDialog!!.findViewById(ViewIds.DIALOG_MESSAGE)
        val rightTV: TextView = permissionDialog!!.findViewById(ViewIds.DIALOG_POSITIVE_BUTTON)
        val cancelIv: View = permissionDialog!!.findViewById<TextView>(ViewIds.DIALOG_NEGATIVE_BUTTON)

        permissionDialog!!.setCancelable(false)

        // Each message has fixed names in its text replaced by this app's name.
        val appName = getString(StringRes2.APP_NAME)
        when (types) {
            4 -> {
                val msg = getString(StringRes2.CAMERA_PERMISSION_SETTING_TIP)
                messageTv.text = msg.replace("SweetSelfie".toRegex(), appName).replace("Beat.ly".toRegex(), appName)
                rightTV.text = getString(StringRes2.CAMERA_SETTING_BUTTON)
            }

            5 -> {
                val msg = getString(StringRes2.STORAGE_PERMISSION_SETTING_TIP)
                messageTv.text = msg.replace("SweetSelfie".toRegex(), appName).replace("Beat.ly".toRegex(), appName)
                rightTV.text = getString(StringRes2.STORAGE_SETTING_BUTTON)
            }

            1 -> {
                val msg = getString(StringRes2.CAMERA_REQUEST_TIP)
                messageTv.text = msg.replace("SweetSelfie".toRegex(), appName).replace("Beat.ly".toRegex(), appName)
            }

            2 -> {
                val msg = getString(StringRes2.STORAGE_REQUEST_TIP)
                messageTv.text = msg.replace("SweetSelfie".toRegex(), appName).replace("Beat.ly".toRegex(), appName)
            }
        }

        // Types 1 and 2 re-request and close the dialog. Types 4 and 5 open settings and leave it
        // open, and onResume dismisses it once storage is granted.
        rightTV.setOnClickListener { view: View? ->
            when (types) {
                1 -> {
                    CameraPermissionHelper.requestPermission(this)
                    permissionDialog!!.dismiss()
                }

                2 -> {
                    StoragePermissionHelper.requestPermission(this)
                    permissionDialog!!.dismiss()
                }

                4, 5 ->
                    StoragePermissionHelper.openAppSettings(this)
            }
        }

        // Declining closes the dialog and finishes the whole activity.
        cancelIv.setOnClickListener { view: View? ->
            permissionDialog!!.dismiss()
            finish()
        }

        try {
            permissionDialog!!.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Damage detection runs on mBucketInfo, not on the argument. Callers assign mBucketInfo before
     * calling this.
     */
    protected open fun showMedia(info: GalleryUtil.BucketInfo?) {
        if (mGalleryLayout != null) {
            mGalleryLayout.showMedia(info)
        }
        this.detectDamages()
    }

    /**
     * From API 24, file URIs in data or EXTRA_STREAM are swapped for FileProvider content URIs
     * under packageName + ".fileprovider", with a read grant. If the data conversion throws,
     * nothing is started.
     */
    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        val version = Build.VERSION.SDK_INT
        if (version >= 24) {
            var uri = intent.data
            if (uri != null && "file" == uri.scheme) {
                val file = File(uri.path)
                uri = try {
                    FileProvider.getUriForFile(
                        applicationContext,
                        packageName + ".fileprovider", file
                    )
                } catch (e: Exception) {
                    return
                }
                intent.data = uri
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM)
            if (uri != null && "file" == uri.scheme) {
                val file = File(uri.path)
                val fileUri = FileProvider.getUriForFile(
                    applicationContext,
                    packageName + ".fileprovider", file
                )
                intent.putExtra(Intent.EXTRA_STREAM, fileUri)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
        super.startActivityForResult(intent, requestCode)
    }

    /**
     * Used for both detection callbacks. It redraws the grid unless the activity is already
     * destroyed.
     */
    private val damageCallback: () -> Unit = {
        if (!isActivityDestroyed) {
            mGalleryLayout.notifyDataSetChanged()
        }
    }

    /**
     * Scans the whole item range, 0 to size, of the current bucket. It returns early when the
     * bucket or its item list is null.
     */
    private fun detectDamages() {
        val innerItem = mBucketInfo?.innerItem ?: return
        GalleryDataServer.getInstance(applicationContext)
            .doDamageDetect(innerItem, 0, innerItem.size, damageCallback, damageCallback)
    }


    fun setGallerySwipeEnabled(enabled: Boolean) {
        mGalleryLayout.setSwipeEnabled(enabled)
    }

    /**
     * Redraws the grid without reloading data from the server.
     */
    fun updateGalleryView() {
        mGalleryLayout.notifyDataSetChanged()
    }

}
