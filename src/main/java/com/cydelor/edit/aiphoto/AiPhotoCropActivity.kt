/*
 * Shows a picked photo in a crop view, lets the user lock one of four aspect ratios from a
 * horizontal list, then crops the photo, saves it and routes on to a face-fusion task screen.
 * onCreate inflates the binding and calls initViews, which inflates one of two ratio-list layouts
 * depending on isAiEnhanceTemplate. After the first pre-draw, the crop view is built and the
 * selected ratio is applied. A generate click runs generateCrop on the IO dispatcher: it validates
 * the crop rect against minWidth and minHeight, crops, saves when needed and updates the photo
 * path, then hands off to processImage on the UI thread. sourceBitmap, cropView, imageUpdated,
 * selectedRatioName and the two minimums are shared across these steps.
 */
package com.cydelor.edit.aiphoto

import app.example.ChoiceAdapter
import analytics.Analytics
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.RectF
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.FrameLayout
import androidx.core.view.doOnPreDraw
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import imaging.BitmapUtils
import category.CategoryUtils
import com.bumptech.glide.Glide
import com.jeremyliao.liveeventbus.LiveEventBus
import com.cydelor.advanceditor.photoedit.filter.FixBugLinearLayoutManager
import com.cydelor.base.AppConfigCache
import com.cydelor.base.RouterHelper
import com.cydelor.base.bean.isAiTool
import com.cydelor.base.engine.ImageEngine
import com.cydelor.base.util.ARouterHelper
import com.cydelor.common.utils.ClickGuard
import com.cydelor.common.utils.Logger2
import com.cydelor.edit.ColorRes
import com.cydelor.edit.DrawableRes
import com.cydelor.edit.LayoutRes
import com.cydelor.edit.StringRes2
import com.cydelor.editor.util.ImageUtil
import cropview.CropImageView
import immersion.ImmersionCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import model.ItemInfo
import ratio.RatioTemplateSize
import toast.ToastUtils
import edit.binding.ActivityCropBinding
import edit.binding.RatioListLayoutBinding
import viewbinding.ToolRatioListBinding

/**
 * Crop screen built on AiPhotoEditBaseActivity; the base class drives the back, replace, ad and
 * retry hooks through the overridden getters and callbacks below.
 */
class AiPhotoCropActivity : AiPhotoEditBaseActivity(), ImmersionCallback {

    private lateinit var binding: ActivityCropBinding
    private var sourceBitmap: Bitmap? = null
    private var cropView: CropImageView? = null
    private var ratioSize: RatioTemplateSize? = null
    private var selectedRatioName: String? = null
    /**
     * Set only by onImagePicked, so the next generateCrop always writes a new file even for a
     * full-frame crop; reset after every successful crop.
     */
    private var imageUpdated = false
    private var cropRect: RectF? = null
    /**
     * Minimum crop size in pixels checked by generateCrop; applyRatio recomputes minHeight for
     * each ratio.
     */
    private var minWidth = 200
    private var minHeight = 200
    /**
     * Wrapped as a Runnable so processImage can either run it at once or pass it to runAfterAd.
     */
    private val faceFusionTask = Runnable {
        openFaceFusion()
    }

    /**
     * Built on first access, so the item list is fixed by isAiEnhanceTemplate at that moment. Each
     * Pair stores the ratio as (height part, width part): "9:16" is Pair(16, 9). The two lists
     * differ only in the third entry, "2:3" versus "4:5".
     */
    private val ratioAdapter: ChoiceAdapter by lazy {
        val items = if (isAiEnhanceTemplate()) {
            listOf(
                ItemInfo("9:16", DrawableRes.ic_ratio_9_16, Pair(16, 9)),
                ItemInfo("3:4", DrawableRes.ic_ratio_3_4, Pair(4, 3)),
                ItemInfo("2:3", DrawableRes.ic_ratio_2_3, Pair(3, 2)),
                ItemInfo("1:1", DrawableRes.ic_ratio_1_1, Pair(10, 10))
            )
        } else {
            listOf(
                ItemInfo("9:16", DrawableRes.ic_ratio_9_16, Pair(16, 9)),
                ItemInfo("3:4", DrawableRes.ic_ratio_3_4, Pair(4, 3)),
                ItemInfo("4:5", DrawableRes.ic_ratio_4_5, Pair(5, 4)),
                ItemInfo("1:1", DrawableRes.ic_ratio_1_1, Pair(10, 10))
            )
        }
        ChoiceAdapter(items).apply {
            // The analytics value swaps ":" for "_", e.g. "9:16" becomes "9_16", before the ratio
            // is applied to the crop view.
            setOnItemSelectedListener {
                if (isAiEnhanceTemplate()) {
                    Analytics.trackParamEvent("tools_enhance_ratio_click", "ratio", it.name.replace(":", "_"))
                } else {
                    Analytics.trackParamEvent("ratio_click", "ratio", it.name.replace(":", "_"))
                }
                applyRatio(it)
            }
        }
    }

    override fun getLogTag(): String {
        return "AiPhotoCropActivity"
    }

    override fun getBackButton(): View {
        return binding.topBarLayout.ivBack
    }

    override fun getAdContainer(): ViewGroup {
        return binding.flAdContainer
    }

    override fun getCropContainer(): ViewGroup {
        return binding.flCropContainer
    }

    override fun getReplaceButton(): View {
        return binding.topBarLayout.ivReplace
    }

    override fun getNotchView(): View {
        return binding.viewTopNotchTool
    }

    /**
     * The inflate listener must be set before inflate(), otherwise the RecyclerView inside the
     * stub would never get its adapter.
     */
    override fun initViews() {
        super.initViews()
        if (isAiEnhanceTemplate()) {
            binding.ratioStub.apply {
                setLayoutResource(LayoutRes.layout_tool_ratio_list)
                setOnInflateListener { stub, inflated ->
                    onAiToolLayoutInflated(stub, inflated)
                }
                inflate()
            }
        } else {
            binding.ratioStub.apply {
                setLayoutResource(LayoutRes.layout_ratio_list)
                setOnInflateListener { stub, inflated ->
                    onRatioLayoutInflated(stub, inflated)
                }
                inflate()
            }
            binding.ratioTip.visibility = View.GONE
        }
        ImageEngine.withClickEffect(binding.flGenerate.root).setOnClickListener { onGenerateClick(it) }
        updateRatioVisibility()
    }

    /**
     * Reports whether onCreate got as far as assigning binding; it stays unassigned when onCreate
     * returns early.
     */
    override fun isBindingReady(): Boolean {
        return ::binding.isInitialized
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returns before the binding exists if the activity was destroyed during super.onCreate.
        if (isActivityDestroyed()) return
        binding = ActivityCropBinding.inflate(layoutInflater)
        setContentView(binding.rootLayout)
        initViews()
        // Waits for the container's first pre-draw before building the crop view. The default
        // ratio is applied first; a name restored from saved state replaces it only if it is still
        // in the current list, since indexOfFirst returns -1 otherwise.
        binding.flCropContainer.doOnPreDraw {
            initCropView()
            applyRatio(ratioAdapter.selectedItem)
            // 恢复之前选中的画幅
            savedInstanceState?.getString("___RATIO_NAME___")?.let { restoredName ->
                val index = ratioAdapter.items.indexOfFirst { it.name == restoredName }
                if (index != -1) {
                    ratioAdapter.setSelectedIndex(index)
                    applyRatio(ratioAdapter.selectedItem)
                }
            }
        }
        setupLifecycleStateListener()
        // Any string posted on "finishAiCrop" closes this screen; the value is only logged.
        LiveEventBus.get("finishAiCrop", String::class.java).observe(this) {
            onFinishEvent(it)
        }
        getTemplateItem()?.let { item ->
            val variant = "${item.groupName ?: "none"}_${item.resId}".replace(" ", "_")
            if (isAiEnhanceTemplate()) {
                Analytics.trackEvent("tools_edit_show", mapOf("templates" to variant))
            } else {
                Analytics.trackEvent("template_ratio_show", mapOf("templates" to variant))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the ad icon each time the screen returns, since VIP state may have changed
        // meanwhile.
        updateRatioVisibility()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        selectedRatioName?.let {
            // Same key that onCreate reads back after recreation.
            outState.putString("___RATIO_NAME___", it)
        }
    }

    override fun onReplaceClick() {
        if (isAiEnhanceTemplate()) {
            getTemplateItem()?.let { item ->
                val variant = "${item.groupName ?: "none"}_${item.resId}".replace(" ", "_")
                Analytics.trackEvent("tools_ratio_photo_replace_click", mapOf("templates" to variant))
            }
        } else {
            Analytics.trackSimpleEvent("ratio_photo_replace")
        }
        super.onReplaceClick()
    }

    override fun onRetryCrop() {
        // A null or recycled bitmap leaves the screen as it is. Otherwise the crop view is rebuilt
        // and the ratio applied again, because setupCropView creates a view with no aspect
        // settings.
        if (sourceBitmap?.isRecycled == false) {
            setupCropView()
            applyRatio(ratioAdapter.selectedItem)
        }
    }

    override fun onImagePicked(path: String) {
        // If decoding fails, the previous photo, path and crop view are kept unchanged.
        val bitmap = BitmapUtils.decodeBitmap(path, 1024, 1024)
        if (bitmap != null) {
            setPhotoPath(path)
            sourceBitmap = bitmap
            setupCropView()
            imageUpdated = true
            applyRatio(ratioAdapter.selectedItem)
            Logger2.d(getLogTag(), "Image updated!!!")
        }
    }

    override fun getRoutePath(): String {
        return "/edit/aiphotopreview"
    }

    private fun onAiToolLayoutInflated(stub: ViewStub, inflated: View) {
        val recyclerView = ToolRatioListBinding.bind(inflated).ratioListRv
        setupRatioList(recyclerView)
    }

    private fun onRatioLayoutInflated(stub: ViewStub, inflated: View) {
        val ratioBinding = RatioListLayoutBinding.bind(inflated)
        val recyclerView = ratioBinding.ratioListRv
        setupRatioList(recyclerView)
        Glide.with(this).load(this.getTemplateItem()?.styleCover)
            .placeholder(DrawableRes.placeholder).into(ratioBinding.templateItem.ivThumb)
        ratioBinding.templateItem.root.isSelected = true
    }

    private fun onGenerateClick(v: View) {
        // A click rejected by ClickGuard sends no event and starts no crop.
        if (ClickGuard.isValidClick()) {
            val variant = "${getTemplateItem()?.groupName ?: "none"}_${getTemplateItem()?.resId}".replace(" ", "_")
            if (isAiEnhanceTemplate()) {
                if (getTemplateItem() != null) {
                    Analytics.trackEvent("tools_template_generate_click", mapOf("templates" to variant))
                }
            } else {
                Analytics.trackEvent("template_generate", mapOf("templates" to variant))
            }
            generateCrop()
        }
    }

    private fun onFinishEvent(e: String?) {
        Logger2.d(getLogTag(), "event_key:$e")
        this.finish()
    }

    /**
     * For "3:4", Pair(4, 3) gives setAspectRatio(3, 4) and minHeight = 4 * 200 / 3 = 266 by
     * integer division; "9:16" gives 355 and "1:1" gives 200. When cropView is still null, only
     * the name and minimums change.
     */
    private fun applyRatio(item: ItemInfo) {
        selectedRatioName = item.name
        cropView?.setFixedAspectRatio(true)
        cropView?.setAspectRatio(item.ratio.second, item.ratio.first)
        minWidth = 200
        minHeight = item.ratio.first * 200 / item.ratio.second
    }

    private fun updateRatioVisibility() {
        // For VIP users both the ad icon and the ad container are hidden; for others only the icon
        // is shown, and the container's visibility is left unchanged.
        if (AppConfigCache.isVip(false)) {
            binding.flGenerate.ivAdIcon.visibility = View.GONE
            binding.flAdContainer.visibility = View.GONE
        } else {
            binding.flGenerate.ivAdIcon.visibility = View.VISIBLE
        }
    }

    /**
     * Each call discards the previous crop view and adds a fresh one. Callers must therefore call
     * applyRatio afterwards to restore the fixed aspect ratio.
     */
    private fun setupCropView() {
        val cropImageView = CropImageView(this)
        cropView = cropImageView
        binding.flCropContainer.removeAllViews()
        binding.flCropContainer.addView(
            cropImageView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ).apply {
                gravity = Gravity.CENTER
            }
        )
        cropImageView.setImageBitmap(sourceBitmap)
        // Enhance templates get guideline mode 2, all others mode 0.
        cropImageView.setGuidelines(if (isAiEnhanceTemplate()) 2 else 0)
        val maskColor = cropImageView.resources.getColor(ColorRes.crop_mask_color)
        cropImageView.setCropMaskBackgroundColor(maskColor)
        // The overlay uses the mask color at 75% alpha.
        cropImageView.setOverlayBackground(ImageEngine.applyAlpha(maskColor, 0.75f))
        cropImageView.setSizeTextVisible(false)
        cropImageView.setShowHandles(false)
        cropImageView.setShowBorder(false)
    }

    private fun isAiEnhanceTemplate(): Boolean {
        val item = getTemplateItem()
        // All three conditions must hold; a null template item always counts as non-enhance.
        return item != null && item.isAiTool() && item.groupName == "AI_Enhance"
    }

    private fun initCropView() {
        Log.d(getLogTag(), "initCropView")
        if (!getPhotoPath().isNullOrEmpty()) {
            sourceBitmap = BitmapUtils.decodeBitmap(getPhotoPath(), 1024, 1024)
        }
        // The check is true when the bitmap is null or recycled. That covers a missing path and a
        // failed decode, and in both cases the screen closes instead of showing an empty crop
        // view.
        if (sourceBitmap?.isRecycled != false) {
            this.finish()
            return
        }
        setupCropView()
    }

    private fun setupRatioList(recyclerView: RecyclerView) {
        recyclerView.adapter = ratioAdapter
        // The item decoration is sized by the item count, which is four in both lists.
        recyclerView.layoutManager = FixBugLinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        recyclerView.addItemDecoration(
            createItemDecoration(recyclerView, ratioAdapter.items.size)
        )
    }

    /** 非 JPG 统一降级为 PNG。 */
    private fun resolveOutputExtension(): String {
        // The suffix match is case-sensitive, so a path ending in ".JPG" also gets ".png".
        val path = getPhotoPath()
        return if (path?.endsWith(".jpg") == true || path?.endsWith(".jpeg") == true) {
            ".jpg"
        } else {
            ".png"
        }
    }

    /**
     * Runs on the IO dispatcher; any failed check shows the crop-failed toast on the UI thread and
     * stops. With "3:4" selected, the crop rect must be at least 200 wide and 266 high.
     */
    private fun generateCrop() {
        lifecycleScope.launch(Dispatchers.IO) {
            cropRect = cropView?.transformRectF
            if (cropRect == null) {
                showCropError()
                return@launch
            }
            if (cropRect!!.width() < minWidth) {
                showCropError()
                return@launch
            }
            if (cropRect!!.height() < minHeight) {
                showCropError()
                return@launch
            }
            val croppedBitmap = ImageUtil.cropBitmap(sourceBitmap, cropRect)
            if (croppedBitmap != null && !croppedBitmap.isRecycled) {
                Logger2.d(
                    getLogTag(),
                    "crop done, Crop Rect = $cropRect ; w=${sourceBitmap?.width} , h=${sourceBitmap?.height} ; then w=${croppedBitmap.width} , h=${croppedBitmap.height}"
                )
                // When the photo was not replaced and the crop covers the whole frame, the
                // existing photo path is reused and no file is written. Otherwise the crop is
                // saved at quality 100 and the path points to the saved file; a null file gives a
                // null path, which processImage reports as a crop error.
                if (!imageUpdated) {
                    if (checkFullFrame(cropRect!!, sourceBitmap!!, croppedBitmap)) {
                        Logger2.d(getLogTag(), "Found in recent, so skip crop.")
                    } else {
                        val bitmapUri = ImageUtil.saveBitmap(
                            applicationContext,
                            croppedBitmap,
                            resolveOutputExtension(),
                            100
                        )
                        val file = ImageUtil.getFileFromUri(this@AiPhotoCropActivity, bitmapUri)
                        setPhotoPath(file?.absolutePath)
                    }
                } else {
                    val bitmapUri = ImageUtil.saveBitmap(
                        applicationContext,
                        croppedBitmap,
                        resolveOutputExtension(),
                        100
                    )
                    val file = ImageUtil.getFileFromUri(this@AiPhotoCropActivity, bitmapUri)
                    setPhotoPath(file?.absolutePath)
                }
                imageUpdated = false
                // The cropped bitmap has been written out by this point, so its pixels are
                // released here; sourceBitmap stays in use for later crops.
                croppedBitmap.recycle()
            }
            // Also runs when cropBitmap returned null or a recycled bitmap; processImage then
            // works with the unchanged photo path.
            runOnUiThread {
                processImage()
                Log.d(getLogTag(), "crop done")
            }
        }
    }

    private fun showCropError() {
        if (!isActivityDestroyed()) {
            runOnUiThread { showErrorToast() }
        }
    }

    private fun showErrorToast() {
        ToastUtils.show(this, StringRes2.crop_failed_tip)
    }

    /**
     * Stops silently if the activity is gone, and shows the crop error if there is no photo path.
     */
    private fun processImage() {
        if (isActivityDestroyed()) return

        // 确保图片路径有效
        if (getPhotoPath().isNullOrEmpty()) {
            showCropError()
            return
        }
        Logger2.d(getLogTag(), "To process:  " + getPhotoPath())
        if (isAiEnhanceTemplate()) {
            val bmOption = BitmapFactory.Options()
            // With inJustDecodeBounds set, decodeFile reads only the image size into outWidth and
            // outHeight and allocates no pixels; non-positive sizes mean the file could not be
            // decoded.
            bmOption.inJustDecodeBounds = true
            BitmapFactory.decodeFile(getPhotoPath(), bmOption)

            if (bmOption.outWidth <= 0 || bmOption.outHeight <= 0) {
                Logger2.e(getLogTag(), "Decode " + getPhotoPath() + " failed!")
                showCropError()
                return
            }
            // ratioSize is filled only for enhance templates, and only that branch of
            // openFaceFusion sends it.
            ratioSize = RatioTemplateSize().apply {
                setWidth(bmOption.outWidth)
                setHeight(bmOption.outHeight)
            }
        }
        // VIP users go straight on; everyone else goes through runAfterAd first.
        if (AppConfigCache.isVip(false)) {
            faceFusionTask.run()
        } else {
            this.runAfterAd(faceFusionTask)
        }
    }

    /**
     * Both branches route to the same task path with a one-item photo list, the template item and
     * the trace extra copied from the incoming intent. They differ in the "face_fusion_from"
     * value, and only the enhance branch adds "tool_params".
     */
    private fun openFaceFusion() {
        CategoryUtils.hostActivity = this
        beforeJump()

        if (isAiEnhanceTemplate()) {
            val genPhotoPath = getPhotoPath()
            RouterHelper.getInstance().build(
                "/gallery/facecombinetask"
            ).withString(
                "face_fusion_from", "tool_enhance"
            ).withStringArrayList(
                "intent_photo_path", java.util.ArrayList<String>().apply {
                    add(genPhotoPath.toString())
                }
            ).withParcelable(
                "key_mv_entry_info", getTemplateItem()
            ).withString(
                "key_aigc_or_face_trace", intent.getStringExtra("key_aigc_or_face_trace")
            ).withString(
                "tool_params", ratioSize?.toParams().toString()
            ).let { builder ->
                ARouterHelper.navigateOptional(builder, this)
            }
        } else {
            RouterHelper.getInstance().build("/gallery/facecombinetask").withString(
                "face_fusion_from", "FaceFusion"
            ).withStringArrayList(
                "intent_photo_path", java.util.ArrayList<String>().apply {
                    add(getPhotoPath().toString())
                }
            ).withParcelable(
                "key_mv_entry_info", getTemplateItem()
            ).withString(
                "key_aigc_or_face_trace", intent.getStringExtra("key_aigc_or_face_trace")
            ).let { builder ->
                ARouterHelper.navigateOptional(builder, this)
            }
        }
    }

    /**
     * Holds the full-frame test used by generateCrop.
     */
    companion object CropChecker {

        /**
         * Returns true only when the area starts at the origin and both the area and the cropped
         * bitmap are within 5 px of the original size in both dimensions. Example: a 1000x750
         * original, area (0, 0, 998, 749) and a 998x749 crop give true; an area with left = 3
         * gives false.
         */
        private fun checkFullFrame(area: RectF, original: Bitmap, cropped: Bitmap): Boolean {
            // If crop x y not 0, crop of course is not full frame
            if (area.left > 0f || area.top > 0f) {
                return false
            }

            // Original bitmap rect
            val cropRect = RectF(0f, 0f, original.width * 1.0f, original.height * 1.0f)

            // cropped rect, must equal or almost equal to cropRect
            val croppedRect = RectF(0f, 0f, cropped.width * 1.0f, cropped.height * 1.0f)

            // Compare width & height and accept small differences
            if (Math.abs(area.width() - cropRect.width()) < 5 && Math.abs(
                    area.height() - cropRect.height()
                ) < 5 && Math.abs(
                    croppedRect.width() - cropRect.width()
                ) < 5 && Math.abs(croppedRect.height() - cropRect.height()) < 5
            ) {
                return true
            }
            return false
        }
    }
}
