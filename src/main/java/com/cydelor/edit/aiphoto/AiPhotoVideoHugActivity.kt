/*
 * Collects one to four user images for an AI video template, lets the user frame them, and hands
 * the result to a face-fusion task screen. Slots 1 and 2 are plain previews used by the two-image
 * mode and are later stitched into one picture. Slots 3 and 4 host a single shared CropImageView
 * whose global Edge coordinates are saved, restored or rewritten around the full-screen crop
 * editor. Picked paths live in imagePaths; onImagePicked routes each to a preview or the crop
 * view, and toContinue reads them back. Generating goes through stitching or cropping, then a
 * reward ad or VIP check, then jumpToNext.
 */
package com.cydelor.edit.aiphoto

import analytics.Analytics
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.util.SparseArray
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Space
import androidx.core.util.forEach
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.example.ChoiceAdapter
import app.example.ExampleAdapter
import imaging.BitmapUtils
import com.bumptech.glide.Glide
import com.cydelor.advanceditor.photoedit.filter.FixBugLinearLayoutManager
import com.cydelor.base.AppConfigCache
import com.cydelor.base.RouterHelper
import com.cydelor.base.album.AlbumReplaceDataParcelable
import com.cydelor.store.extension.model.TemplateItem
import com.cydelor.base.dialog.ImagePreviewDialog
import com.cydelor.base.dialog.MessageDialog
import com.cydelor.base.engine.alphaColor
import com.cydelor.base.engine.clickTarget
import com.cydelor.base.engine.itemDecoration
import com.cydelor.base.getIdentifier
import com.cydelor.base.getShowName
import com.cydelor.base.util.navigateOptional
import com.cydelor.base.util.navigateWithTransition
import com.cydelor.common.utils.AppContextHolder
import com.cydelor.common.utils.ClickGuard
import com.cydelor.common.utils.Logger2
import com.cydelor.common.utils.NetworkUtils
import com.cydelor.edit.ColorRes
import com.cydelor.edit.DimenRes
import com.cydelor.edit.DrawableRes
import com.cydelor.edit.StringRes2
import com.cydelor.edit.adapter.ExampleType
import com.cydelor.editor.crop.cropwindow.edge.Edge
import category.CategoryUtils
import crop.CropBoundsUtils
import crop.CropStyle
import cropview.CropImageView
import edit.binding.EditPanelBinding
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import gallery.PickerConfig
import launcher.PickerLauncher
import model.ItemInfo
import ratio.getRatioString
import immersion.ImmersionCallback
import toast.ToastUtils
import java.io.File
import kotlin.coroutines.resume

class AiPhotoVideoHugActivity : AiPhotoRewardAdActivity(), ImmersionCallback {

    /**
     * Created on first use, so templates that never stitch two images never build it.
     */
    private val stitch: StitchAlgorithm by lazy { StitchAlgorithm(this) }
    /**
     * True means any cached stitched result in pendingPath is out of date and toContinue must
     * stitch again; picking slot 1 or 2 sets it, a successful stitch clears it.
     */
    private var cropReusable = true
    private val imagePreviewView: ImagePreviewDialog by lazy { ImagePreviewDialog() }

    private val scope = MainScope()
    private var templateItem: TemplateItem? = null

    /**
     * Slots 1 and 2 feed the two-image stitch, slot 3 the crop view in the single-image tab of a
     * multi-image template, and slot 4 the crop view otherwise, as refreshButtons checks.
     */
    private val imagePaths: SparseArray<String> = SparseArray() // key: 1 ~ 4
    private val tempImagePaths: SparseArray<String> = SparseArray<String>()

    /**
     * Set before launching the picker, crop editor or preset load, because onActivityResult and
     * onImagePicked read it instead of receiving the slot.
     */
    private var pendingImageIndex: Int = 0 // The selected image

    /**
     * The final image sent on by openFaceFusion; it is cleared to an empty string before each crop
     * attempt so a failure leaves nothing stale.
     */
    private var imagePath: String? = null
    /**
     * Extra image appended after imagePath; only the single-frame template fills it, with the
     * downloaded last frame.
     */
    private var secondImagePath: String? = null
    /**
     * Cached stitched output, empty while a stitch is running, reused by toContinue while
     * cropReusable is false.
     */
    private var pendingPath: String? = null

    /**
     * These maps tie each slot number to its views; each map holds only the slots listed in
     * initView, so lookups for other keys give null.
     */
    private val previewViews: SparseArray<ImageView> = SparseArray()
    private val cropContainers: SparseArray<FrameLayout> = SparseArray()
    private val emptyViews: SparseArray<View> = SparseArray()
    private val filledMarkers: SparseArray<View> = SparseArray()
    private val removeButtons: SparseArray<View> = SparseArray()

    private val freeTimes = FreeTimes()

    private var selectedRatio: ItemInfo? = null
    /**
     * At most one crop view exists at a time; inflateCropView detaches and replaces the previous
     * one.
     */
    private var cropView: CropImageView? = null

    /**
     * Set together by inflateCropView: the decoded bitmap, a lambda that saves the cropped file,
     * and the ratio handler run when the user picks another ratio.
     */
    private var bitmapProvider: (() -> Bitmap?)? = null
    private var pathProvider: (() -> String?)? = null
    private var cropCallback: ((ItemInfo) -> Unit)? = null

    /**
     * Holds the Edge values captured before opening the crop editor; run on cancel and dropped on
     * success so it never outlives one editor visit.
     */
    private var restoreEdgesRunnable: Runnable? = null

    /**
     * Vertical gap measured after first layout, used by toggle as the extra height the image card
     * grows into.
     */
    private var spaceHeight: Int = 0
    /**
     * Set to true once the expand animation ends and false once collapse ends, so it records
     * whether the panel is expanded rather than whether an animation runs.
     */
    private var animating = false

    private val binding: EditPanelBinding by lazy {
        EditPanelBinding.inflate(layoutInflater)
    }
    override val sceneKey: String = "39"
    override val logTag: String = "AiPhotoVideoHugPage"
    override fun getRouterPath(): String = "/edit/aiphoto_ai_video_hug"

    private val examplesAdapter = ExampleAdapter()

    /**
     * Each item's pair is stored as height, width; for example "9:16" holds Pair(16, 9), which the
     * crop callback passes back swapped as 9 by 16.
     */
    private val ratioAdapter: ChoiceAdapter by lazy {
        ChoiceAdapter(
            listOf(
                ItemInfo("9:16", DrawableRes.ic_ratio_9_16, Pair(16, 9)),
                ItemInfo("3:4", DrawableRes.ic_ratio_3_4, Pair(4, 3)),
                ItemInfo("1:1", DrawableRes.ic_ratio_1_1, Pair(10, 10)),
                ItemInfo("4:3", DrawableRes.ic_ratio_4_3, Pair(3, 4)),
                ItemInfo("16:9", DrawableRes.ic_ratio_16_9, Pair(9, 16)),
            )
        ).apply {
            setOnItemSelectedListener(
                object : ChoiceAdapter.OnItemSelectedListener {

                    // Remembering the ratio lets a crop view created later apply it at once in
                    // inflateCropView.
                    override fun onItemSelected(item: ItemInfo) {
                        selectedRatio = item
                        cropCallback?.invoke(item)
                    }
                })
        }
    }

    /**
     * Without a template entry the screen has nothing to build, so it finishes before inflating
     * the layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        templateItem = intent.getParcelableExtra("key_mv_entry_info")
        if (templateItem == null) {
            finish()
            return
        }
        setContentView(binding.root)
        // Started before initView so the last-frame download for single-frame templates overlaps
        // user interaction; toContinue awaits it later.
        loadLastFrame()
        initView()
        Analytics.trackEvent(
            "aivideo_template_show",
            mapOf("templates" to templateItem!!.getIdentifier())
        )
    }

    /**
     * Cancelling the scope stops the downloads, stitch follow-ups and crop coroutines; clearing
     * the lambdas drops their hold on the crop view.
     */
    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
        pathProvider = null
        cropCallback = null
    }

    override fun onResume() {
        super.onResume()
        // Free-use count and VIP state may change while another screen is open, so the generate
        // button is rebuilt each time the screen is shown again.
        refreshButtons()
    }


    /**
     * Completed exactly once by loadLastFrame with a file path or null; only the single-frame
     * branch of toContinue awaits it.
     */
    private val lastFrameDeferred = CompletableDeferred<String?>()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // A picker result is recognized by its extra rather than by request code, so any OK
            // result carrying that extra is treated as a newly picked image.
            if (data?.hasExtra("key_gallery_rp_data") == true) {
                data.getParcelableExtra<AlbumReplaceDataParcelable>("key_gallery_rp_data")?.path
                    .apply {
                        Logger2.d(logTag, this)
                        if (!isNullOrEmpty()) {
                            onImagePicked(this)
                        }
                    }
            } else if (requestCode == 213) {
                val cropRect: RectF? = data?.getParcelableExtra("key_crop_image_rect")
                // An empty or missing rect leaves the current edges as they are, but the saved
                // restore action is still dropped.
                if (cropRect != null && !cropRect.isEmpty) {
                    applyCropRect(cropRect)
                }
                restoreEdgesRunnable = null
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            if (requestCode == 213) {
                // Cancelling the editor puts back the Edge coordinates captured in saveCropEdges,
                // undoing anything the editor left in the shared Edge state.
                restoreEdgesRunnable?.run()
                restoreEdgesRunnable = null
            }
        }
    }

    private fun initView() {
        // Only when the measured notch height differs from the cached value is the divider resized
        // to it.
        if (getStatusBarHeightNotch() != CategoryUtils.cachedNotchHeight) {
            binding.divider.layoutParams.height = getStatusBarHeightNotch()
        }
        // Layout positions are zero before the first pass, so the free space is measured only
        // after layout completes.
        binding.root.runAfterLayout {
            updateSpace()
        }
        binding.ivBack.clickTarget().setOnClickListener { onBackClick(it) }
        binding.statusText.text = templateItem!!.getShowName()
        binding.subtitleText.setOnClickListener { onConfirmCrop(it) }
        binding.valueText.setOnClickListener { onMultiCropClick(it) }

        initExamples()
        // Slot numbers key every view map, so click handlers receive the slot number directly from
        // the forEach key.
        previewViews.apply {
            put(1, binding.iconBlur)
            put(2, binding.iconErase)
        }
        filledMarkers.apply {
            put(1, binding.iconFlip)
            put(2, binding.iconRotate)
        }
        cropContainers.apply {
            put(3, binding.frameToolbar)
            put(4, binding.frameBanner)
        }
        removeButtons.apply {
            put(3, binding.iconCrop)
            put(4, binding.iconFilter)
        }
        emptyViews.apply {
            put(1, binding.iconText)
            put(2, binding.iconSticker)
            put(3, binding.iconAdjust)
            put(4, binding.iconMask)
        }
        emptyViews.forEach { key, value ->
            value.clickTarget().setOnClickListener { onPickImageClick(key, it) }
        }
        filledMarkers.forEach { key, marker ->
            marker.clickTarget().setOnClickListener { onPreviewClick(key, it) }
        }
        removeButtons.forEach { i, rb ->
            rb.clickTarget().setOnClickListener { onEditImageClick(i, it) }
        }
        // The two cards are indexed 0 and 1, and onPickSecondImage shifts that to slots 1 and 2.
        listOf(binding.cardFilter, binding.cardSticker).forEachIndexed { index, card ->
            card.setOnClickListener { onPickSecondImage(index, it) }

            card.layoutParams.apply {
                width =
                    AppContextHolder.getContext().resources.getDimensionPixelOffset(DimenRes.multi_image_height)
            }
        }

        cropContainers.forEach { key, frame ->
            frame.clickTarget().setOnClickListener { onSlotClick(key, it) }
        }
        // Single-frame templates have a fixed ratio taken from the template, so the matching list
        // item is looked up; others start from the adapter's current choice, and no match leaves
        // it null.
        selectedRatio = if (!isSingleTemplate()) {
            ratioAdapter.selectedItem
        } else {
            ratioAdapter.items.find { it.getRatio() == getRatioName() }
        }
        // Three layouts follow: single-frame (fixed ratio, list hidden but keeping its space),
        // multi-image (tabs plus preset image), and the default single crop with a visible ratio
        // list.
        if (isSingleTemplate()) {
            binding.singleBottomSpace.isVisible = true
            binding.ratioListRvSingle.visibility = View.INVISIBLE
            (binding.flSingleImage.layoutParams).apply {
                height =
                    AppContextHolder.getContext().resources.getDimensionPixelOffset(DimenRes.single_image_height)
            }
            (binding.singleBottomSpace.layoutParams).apply {
                height =
                    AppContextHolder.getContext().resources.getDimensionPixelOffset(DimenRes.bottom_space_height)
            }
            binding.flSingleImage.requestLayout()
            binding.frameBottom.isVisible = false
            binding.llSingleImage.isVisible = true
            binding.nameText.text = getString(StringRes2.str_hug_single_title)
            examplesAdapter.setExampleType(ExampleType.SINGLE)
            binding.labelText.text = getString(StringRes2.str_hug_single_tip)
        } else if (isDuoTemplate()) {
            (binding.clImages.layoutParams).apply {
                height =
                    AppContextHolder.getContext().resources.getDimensionPixelOffset(DimenRes.multi_image_height)
            }
            (binding.multiBottomSpace.layoutParams).apply {
                height =
                    AppContextHolder.getContext().resources.getDimensionPixelOffset(DimenRes.bottom_space_height)
            }
            binding.clImages.requestLayout()
            loadPresetImage()
            decorate(binding.duoRatioListRv)
            binding.frameBottom.isVisible = true
            binding.llSingleImage.isVisible = false
            binding.frameRight.setOnClickListener { onDuoTabSelected(it) }
            binding.frameTop.setOnClickListener { onSingleTabSelected(it) }
            // Starting on the two-image tab runs its handler, which sets tab state, card
            // visibility and button state together.
            binding.frameRight.performClick()
        } else {
            binding.ratioListRvSingle.isVisible = true
            decorate(binding.ratioListRvSingle)
            (binding.flSingleImage.layoutParams).apply {
                height =
                    AppContextHolder.getContext().resources.getDimensionPixelOffset(DimenRes.single_image_height)
            }
            (binding.singleBottomSpace.layoutParams).apply {
                height =
                    AppContextHolder.getContext().resources.getDimensionPixelOffset(DimenRes.bottom_space_height)
            }
            binding.flSingleImage.requestLayout()
            binding.frameBottom.isVisible = false
            binding.llSingleImage.isVisible = true
            binding.nameText.text = getString(StringRes2.str_hug_single_title)
            examplesAdapter.setExampleType(ExampleType.SINGLE)
            binding.labelText.text = getString(StringRes2.str_hug_single_tip)
        }
    }

    /**
     * Downloads the template's preset image through Glide's file cache on the IO dispatcher and,
     * on the main thread, places it into slot 3 as if the user had picked it.
     */
    private fun loadPresetImage() {
        val url: String? = templateItem.presetUrl
        Logger2.d(logTag, "preset image url: $url")
        if (!url.isNullOrEmpty()) {
            scope.launch(Dispatchers.IO) {
                try {
                    val file: File = Glide.with(this@AiPhotoVideoHugActivity).asFile()
                        .load(url).submit().get()
                    if (file.exists()) {
                        Logger2.d(logTag, "preset cached image: ${file.absolutePath}")
                        withContext(Dispatchers.Main) {
                            // The slot is set just before onImagePicked because that method reads
                            // pendingImageIndex rather than taking an index.
                            pendingImageIndex = 3
                            onImagePicked(file.absolutePath)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * An empty crop slot opens the picker; a filled one opens the full-screen crop editor for that
     * slot.
     */
    private fun onSlotClick(index: Int, view: View) {
        if (ClickGuard.check()) {
            imagePaths[index].apply {
                if (isNullOrEmpty()) {
                    pickImage(index)
                } else {
                    openCropEditor(index)
                }
            }
        }
    }

    private fun onPickSecondImage(index: Int, view: View) {
        if (ClickGuard.check()) {
            pickImage(index + 1)
        }
    }

    private fun onEditImageClick(index: Int, view: View) {
        if (ClickGuard.check()) {
            openCropEditor(index)
        }
    }

    private fun onPreviewClick(index: Int, view: View) {
        if (ClickGuard.check()) {
            previewImage(index)
        }
    }

    private fun onPickImageClick(index: Int, view: View) {
        if (ClickGuard.check()) {
            pickImage(index)
        }
    }

    /**
     * Collapses the expanded panel and, once the animation ends, re-adds the crop view so it lays
     * out at the smaller size.
     */
    private fun onConfirmCrop(view: View) {
        if (ClickGuard.check()) {
            cropView?.transformRectF.also {
                hideExamples {
                    confirmCropDone()
                }
            }
        }
    }

    private fun multiCropDone() {
        reattachCropView { }
    }

    private fun confirmCropDone() {
        reattachCropView { }
    }

    /**
     * Removing and re-adding the crop view with fresh MATCH_PARENT params makes it lay out again
     * at the container's new size; the callback waits for that layout pass.
     */
    private fun reattachCropView(callback: (() -> Unit)?) {
        cropView?.also { crop ->
            val container = crop.parent as ViewGroup?
            if (container != null) {
                container.removeAllViews()
                container.addView(
                    crop,
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    ).apply {
                        gravity = Gravity.CENTER
                    })
                container.runAfterLayout {
                    callback?.invoke()
                }
            }
        }
    }


    /**
     * Expands the panel, then re-adds the crop view so it fills the enlarged container.
     */
    private fun onMultiCropClick(view: View) {
        if (ClickGuard.check()) {
            cropView?.transformRectF.also {
                showExamples {
                    multiCropDone()
                }
            }
        }
    }

    private fun previewImage(index: Int) {
        // A slot with no path maps to an empty string and nothing is shown.
        val path = imagePaths[index] ?: ""
        if (path.isNotEmpty()) {
            imagePreviewView.showPreview(supportFragmentManager, path)
        }
    }

    private fun onBackClick(view: View) {
        if (ClickGuard.check()) {
            finish()
        }
    }

    private fun onLimitClick(view: View) {
        if (ClickGuard.check()) {
            showMaxLimitDialog()
        }
    }

    /**
     * Records analytics, checks the network, then takes one of three routes: single-frame crop
     * plus last frame, two-image stitch, or plain crop via processSingle.
     */
    private fun toContinue(view: View) {
        if (ClickGuard.check()) {
            Analytics.trackEvent(
                "aivideo_template_generate",
                mapOf(
                    "templates" to (templateItem?.getIdentifier() ?: ""),
                    "phototype" to (if (isDuoTemplate() && binding.frameRight.isSelected) 2 else 1).toString()
                )
            )
            val ratio = selectedRatio?.getRatioString() ?: ""
            Analytics.trackEvent(
                "ratio_click",
                mapOf("ratio" to if (isSingleTemplate() || !isDuoTemplate() || !binding.frameRight.isSelected) ratio else "")
            )
            if (!NetworkUtils.isConnected(this)) {
                ToastUtils.show(this, getString(StringRes2.str_network_error))
                return
            }

            // Cleared first so only the single-frame route can attach a second image.
            secondImagePath = null

            if (isSingleTemplate()) {
                scope.launch {
                    // Suspends until loadLastFrame finishes its retries, so a slow download delays
                    // cropping; a failed download yields null and only one image is sent.
                    secondImagePath = lastFrameDeferred.await()
                    processSingle()
                }
                return
            }

            if (isDuoTemplate()) {
                val firstImagePath = imagePaths[1]
                // This local shadows the field of the same name, so in the two-image route the
                // field stays null and only the stitched image is sent.
                val secondImagePath = imagePaths[2]
                if (binding.frameRight.isSelected) {
                    if (firstImagePath.isNullOrEmpty() || secondImagePath.isNullOrEmpty()) {
                        imagePath = ""
                        ToastUtils.show(this, getString(StringRes2.str_hug_image_failed))
                    } else if (cropReusable || pendingPath.isNullOrEmpty()) {
                        // Emptying the cache first means a failed stitch leaves no stale result to
                        // reuse.
                        pendingPath = ""
                        showLoadingDialog()
                        stitch.stitch(firstImagePath, secondImagePath) { path ->
                            if (path.isNullOrEmpty()) {
                                cleanup()
                                ToastUtils.show(this, getString(StringRes2.str_hug_image_failed))
                            } else {
                                pendingPath = path
                                cropReusable = false
                                imagePath = path
                                jumpToNext()
                            }
                        }
                    } else {
                        imagePath = pendingPath
                        jumpToNext()
                    }
                    return
                }
            }

            processSingle()
        }
    }

    private fun loadPendingImage(path: String) {
        loadImageIntoCrop(path)
    }


    /**
     * Collapsing ends with animating set to false before the callback, so the callback sees the
     * collapsed state.
     */
    private fun hideExamples(callback: Runnable?) {
        binding.subtitleText.isVisible = false
        binding.example.fadeInReferencedViews(binding.root)
        collapseImages {
            animating = false
            callback?.run()
        }
    }

    /**
     * The example list fades out first, and the confirm text and expanded state appear only once
     * the images have finished growing.
     */
    private fun showExamples(callback: Runnable?) {
        binding.example.fadeOutReferencedViews(binding.root)
        expandImages {
            binding.subtitleText.isVisible = true
            animating = true
            callback?.run()
        }
    }

    /**
     * Stores the path in the pending slot and shows it: slots 1 and 2 get a Glide preview, slots 3
     * and 4 get the crop view. Index 0 means no slot was chosen and the path is dropped.
     */
    private fun onImagePicked(path: String) {
        val index = pendingImageIndex
        val isSolo = index < 3
        if (index > 0) {
            imagePaths.put(index, path)
            cropReusable = isSolo
            emptyViews[pendingImageIndex]?.isVisible = false
            if (isSolo) {
                Glide.with(this).load(imagePaths[pendingImageIndex])
                    .into(previewViews[pendingImageIndex])
                filledMarkers[pendingImageIndex]?.isVisible = true
                // The panel expands automatically only once both solo slots hold an image and it
                // is not already expanded.
                if (!animating && !imagePaths[1].isNullOrEmpty() && !imagePaths[2].isNullOrEmpty()) {
                    showExamples(null)
                }
            } else {
                // The path was stored just above, so one of slots 3 and 4 is always filled here
                // and the choice comes down to animating: if already expanded the crop view loads
                // at once, otherwise it loads after expanding.
                if (animating || (imagePaths[3].isNullOrEmpty() && imagePaths[4].isNullOrEmpty())) {
                    loadImageIntoCrop(path)
                } else {
                    showExamples {
                        loadPendingImage(path)
                    }
                }
            }
        }
    }

    private fun loadImageIntoCrop(path: String) {
        removeButtons[pendingImageIndex]?.isVisible = true
        // Decoding is bounded to about 1024 pixels a side to limit memory; the bitmap becomes
        // owned by the new crop view and is recycled when that view is replaced.
        val bitmap = BitmapUtils.decodeSampled(path, 1024, 1024)
        val frame = cropContainers[pendingImageIndex]
        inflateCropView(frame, bitmap)
    }

    /**
     * Passes the slot's image, the chosen ratio pair and the crop view's current rect to the
     * editor; the result returns to onActivityResult under code 213.
     */
    private fun openCropEditor(index: Int) {
        pendingImageIndex = index
        RouterHelper.getInstance().build("/edit/fullscreen_crop").apply {
            withString("key_singlegallery_path", imagePaths[index])
            withSerializable("template_ratio", selectedRatio?.getRatioPair())
            withParcelable("key_crop_image_rect", cropView?.transformRectF)
        }.navigateWithTransition(this@AiPhotoVideoHugActivity, 213)
        // Edge is global state shared with the editor, so its values are captured here to put back
        // if the editor is cancelled.
        saveCropEdges()
    }

    // Saves the current crop edges so they can be restored if cropping is canceled.
    private fun saveCropEdges() {
        // Reading the values now and capturing them in the Runnable fixes the coordinates in
        // place, unaffected by later changes to Edge.
        val left = Edge.LEFT.coordinate
        val top = Edge.TOP.coordinate
        val right = Edge.RIGHT.coordinate
        val bottom = Edge.BOTTOM.coordinate
        restoreEdgesRunnable = Runnable {
            restoreEdges(left, top, right, bottom)
        }
    }

    private fun restoreEdges(left: Float, top: Float, right: Float, bottom: Float) {
        Edge.LEFT.setCoordinate(left)
        Edge.TOP.setCoordinate(top)
        Edge.RIGHT.setCoordinate(right)
        Edge.BOTTOM.setCoordinate(bottom)
    }

    /**
     * Maps the editor's rect, in bitmap pixels, onto the on-screen crop bounds. For a 2000 px wide
     * bitmap shown 500 px wide from x 40, cutWidth is 4, so a rect from 400 with width 800 becomes
     * left 140, right 340.
     */
    private fun applyCropRect(cropRect: RectF) {
        // Without a crop view there is no bitmap to scale against, so nothing changes.
        val bitmap = bitmapProvider?.invoke() ?: return
        val strokeWidth = CropStyle.getStyle(this).strokeWidth
        // The on-screen area the bitmap occupies, with the crop stroke width taken into account,
        // used as the origin and size of the mapping.
        val outputRect: Rect = CropBoundsUtils.getCropRect(bitmap, cropView, strokeWidth)

        val cutWidth: Float = bitmap.width * 1.0f / outputRect.width()
        val cutHeight: Float = bitmap.height * 1.0f / outputRect.height()

        val width = cropRect.width() / cutWidth
        val height = cropRect.height() / cutHeight

        val left = cropRect.left / cutWidth + outputRect.left
        val top = cropRect.top / cutHeight + outputRect.top

        Edge.LEFT.setCoordinate(left)
        Edge.TOP.setCoordinate(top)
        Edge.RIGHT.setCoordinate(left + width)
        Edge.BOTTOM.setCoordinate(top + height)
    }

    /**
     * Crops the current crop view to a file off the main thread and moves on only if a path came
     * back; a missing ratio or failed save shows the failure toast.
     */
    private fun processSingle() {
        scope.launch {
            val path = crop()
            Logger2.d(logTag, "The cropped image4=$path")
            imagePath = ""
            if (path.isNullOrEmpty()) {
                ToastUtils.show(
                    this@AiPhotoVideoHugActivity,
                    getString(StringRes2.str_hug_image_failed)
                )
            } else {
                imagePath = path
                jumpToNext()
            }
        }
    }

    /**
     * Shown when free uses are exhausted; confirming opens the subscription page, while cancel and
     * dismiss do nothing.
     */
    private fun showMaxLimitDialog() {
        AiPhotoDialog(
            getString(StringRes2.str_hug_max_limited_des),
            "120",
            this,
            "121"
        ).also { dialog ->
            dialog.setCallback(object : MessageDialog.DialogCallback {
                override fun onConfirm() {
                    openSubscribePage()
                }

                override fun onCancel() {
                }

                override fun onDismiss() {
                }
            })
            dialog.show()
            // Button texts and icon are set after show.
            dialog.setPrimaryText(getString(StringRes2.edit_dialog_ok))
            dialog.setIconResource(DrawableRes.ic_hug_pro)
            dialog.setSecondaryText(getString(StringRes2.str_hug_get_pro))
        }
    }

    private fun collapseImages(callback: Runnable?) {
        toggle(false, callback)
    }

    private fun openSubscribePage() {
        RouterHelper.getInstance().build("/other/subscribe").withString(
            "open_from",
            "ai_video_${templateItem?.getIdentifier() ?: ""}"
        ).navigateOptional(this)
    }

    /**
     * Bridges the crop into a suspend call: the save runs on IO through pathProvider and resumes
     * the caller with its path, or null when no ratio has yet set a provider.
     */
    private suspend fun crop(): String? = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { }
        scope.launch {
            val path = withContext(Dispatchers.IO) { pathProvider?.invoke() }
            continuation.resume(path)
        }
    }

    /**
     * Two-image tab: shows the two solo slot cards, hides the single card and fades the ratio list
     * out, making it invisible but keeping its space once the fade ends.
     */
    private fun onDuoTabSelected(view: View) {
        view.isSelected = true
        binding.frameTop.isSelected = false
        binding.cardFilter.isVisible = true
        binding.cardSticker.isVisible = true
        binding.cardText.isVisible = false
        // The fade runs only if the list is currently visible, so the first automatic selection in
        // initView does not animate a hidden list.
        if (binding.duoRatioListRv.isVisible) {
            binding.duoRatioListRv.alpha = 1f
            binding.duoRatioListRv.animate().alpha(0f).apply {
                duration = 300
                interpolator = AccelerateInterpolator()
                withEndAction {
                    binding.duoRatioListRv.visibility = View.INVISIBLE
                }
                start()
            }
        }
        refreshButtons()
        examplesAdapter.setExampleType(ExampleType.SOLO)
        binding.labelText.text = getString(StringRes2.str_hug_multi_tip)
    }


    /**
     * Single-image tab of a multi-image template: shows the single card and fades the ratio list
     * in from fully transparent.
     */
    private fun onSingleTabSelected(view: View) {
        view.isSelected = true
        binding.frameRight.isSelected = false
        binding.cardFilter.isVisible = false
        binding.cardSticker.isVisible = false
        binding.cardText.isVisible = true
        binding.duoRatioListRv.alpha = 0f
        binding.duoRatioListRv.isVisible = true
        binding.duoRatioListRv.animate().alpha(1f).apply {
            duration = 300
            interpolator = AccelerateInterpolator()
            start()
        }
        refreshButtons()
        examplesAdapter.setExampleType(ExampleType.DUO)
        binding.labelText.text = getString(StringRes2.str_hug_multi_tip)
    }

    /**
     * Records the target slot before opening the picker; the chosen file comes back through
     * onActivityResult.
     */
    private fun pickImage(index: Int) {
        pendingImageIndex = index
        PickerLauncher.launch(
            PickerConfig(0, true, 0, 1, false, false, -1),
            this,
            576,
            templateItem = templateItem
        )
    }

    /**
     * Only single-frame templates need the last frame. It is downloaded through Glide up to three
     * times, and the deferred is completed with the first existing file or with null.
     */
    private fun loadLastFrame() {
        if (isSingleTemplate()) { // Preload the last frame image.
            if (templateItem.lastFrameUrl.isEmpty()) {
                Logger2.e(logTag, "No last frame configure!")
                lastFrameDeferred.complete(null)
                return
            }
            scope.launch(Dispatchers.IO) {
                for (i in 1..3) {
                    // Stops retrying once the coroutine is cancelled or the screen is gone, still
                    // completing the deferred with null below.
                    if (!isActive || isActivityDestroyed()) {
                        break
                    }

                    try {
                        val file: File? = Glide.with(this@AiPhotoVideoHugActivity).asFile()
                            .load(templateItem.lastFrameUrl).submit().get()
                        if (file != null && file.exists()) {
                            lastFrameDeferred.complete(file.absolutePath)
                            Logger2.d(logTag, "The last frame available: ${file.absolutePath}")
                            return@launch
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                lastFrameDeferred.complete(null)
                Logger2.e(logTag, "The last frame download failure!")
            }
        }
    }

    /**
     * Non-VIP users watch a reward ad first and use up one free use; VIP users go straight on.
     */
    private fun jumpToNext() {
        Logger2.d(logTag, "jump. image=$imagePath")
        if (!AppConfigCache.isVip(false)) {
            showRewardAd { finishJump() }
        } else {
            jumpRunnable.run()
        }
    }

    private fun finishJump() {
        freeTimes.consume()
        jumpRunnable.run()
    }

    private val jumpRunnable = Runnable {
        openFaceFusion()
    }

    /**
     * Sends imagePath, plus the last frame when present, to the face-fusion task along with the
     * template and the trace value received by this screen.
     */
    private fun openFaceFusion() {
        cleanup()
        val images: ArrayList<String> = ArrayList()
        images.add(imagePath.toString())
        if (!secondImagePath.isNullOrEmpty()) {
            images.add(secondImagePath!!)
        }
        RouterHelper.getInstance().build("/gallery/facecombinetask").apply {
            withString(
                "face_fusion_from",
                "AIVideo"
            )
            withStringArrayList("intent_photo_path", images)
            withParcelable("key_mv_entry_info", templateItem)
            withString("key_aigc_or_face_trace", intent.getStringExtra("key_aigc_or_face_trace"))
        }.navigateOptional(this@AiPhotoVideoHugActivity)
    }

    private fun updateSpace() {
        // The gap between header and tools row, which toggle lets the image card grow into.
        spaceHeight = (binding.toolsRow.top - binding.headerLayout.bottom)
        Logger2.d(logTag, "Space: $spaceHeight")
    }


    /**
     * Animates the image card and bottom spacer between collapsed and expanded sizes over 450 ms
     * and runs the listener when the animation ends; the panel views depend on the template layout
     * chosen in initView.
     */
    private fun toggle(isShow: Boolean, listener: Runnable?) {
        val targetHeight: Int
        val parent: View
        val card: View
        val space: View
        if (isSingleTemplate()) {
            targetHeight =
                (AppContextHolder.getContext().resources.getDimensionPixelOffset(DimenRes.single_image_height))
            parent = binding.llSingleImage
            card = binding.flSingleImage
            space = binding.singleBottomSpace
        } else if (isDuoTemplate()) {
            targetHeight =
                (AppContextHolder.getContext().resources.getDimensionPixelOffset(DimenRes.multi_image_height))
            parent = binding.clImages
            card = parent
            space = binding.multiBottomSpace
        } else {
            targetHeight =
                (AppContextHolder.getContext().resources.getDimensionPixelOffset(DimenRes.single_image_height))
            parent = binding.llSingleImage
            card = binding.flSingleImage
            space = binding.singleBottomSpace
        }

        val originTop: Int =
            (AppContextHolder.getContext().resources.getDimensionPixelOffset(DimenRes.bottom_space_height))
        val gapHeight: Int =
            (AppContextHolder.getContext().resources.getDimensionPixelOffset(DimenRes.space_reserved_height))
        // The card grows by the measured gap minus the reserved spacer height, so card and spacer
        // together fill the space.
        val gapTargetHeight = spaceHeight - gapHeight

        val anim = when (isShow) {
            // Expanding runs the fraction from 0 to 1, collapsing from 1 to 0, so both share one
            // frame function.
            true -> ValueAnimator.ofFloat(0f, 1f)
            false -> ValueAnimator.ofFloat(1f, 0f)
        }
        anim.duration = 450
        anim.addUpdateListener { animation ->
            updateAnimationFrame(
                card,
                targetHeight,
                gapTargetHeight,
                space,
                originTop,
                gapHeight,
                parent,
                animation
            )
        }
        anim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                listener?.run()
            }
        })
        anim.start()
    }

    /**
     * Sets sizes for one frame from the animated fraction. With targetHeight 300, expandHeight 400
     * and fraction 0.5 the card is 500 px tall, and the spacer is originTop plus half of
     * gapHeight.
     */
    private fun updateAnimationFrame(
        card: View,
        targetHeight: Int,
        expandHeight: Int,
        space: View,
        originTop: Int,
        gapHeight: Int,
        parent: View,
        animation: ValueAnimator,
    ) {
        val value = animation.animatedValue as Float
        card.layoutParams.height = (targetHeight + (expandHeight * value).toInt())
        (space as Space).layoutParams.height = (originTop + (value * gapHeight).toInt())
        parent.requestLayout()
    }

    private fun expandImages(callback: Runnable?) {
        toggle(true, callback)
    }

    /**
     * Turns the template's ratio code into a label matching the ratio list; any code not listed
     * falls back to "16:9".
     */
    private fun getRatioName(): String {
        return when (templateItem!!.ratioType) {
            0 -> "9:16"
            3 -> "1:1"
            4 -> "4:3"
            5 -> "3:4"
            else -> "16:9"
        }
    }

    private fun isSingleTemplate(): Boolean {
        return templateItem.isFrameAiVideo
    }

    private fun isDuoTemplate(): Boolean {
        return templateItem.supportMultiImages
    }

    /**
     * Attaches the shared ratio adapter, so both ratio lists show and change the same selection.
     */
    private fun decorate(view: RecyclerView) {
        view.adapter = ratioAdapter
        view.layoutManager = FixBugLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        val itemSpacing: Int =
            AppContextHolder.getContext().resources.getDimensionPixelOffset(DimenRes.list_item_spacing)
        val edgeSpacing: Int =
            AppContextHolder.getContext().resources.getDimensionPixelOffset(DimenRes.list_edge_spacing)
        view.addItemDecoration(view.itemDecoration { outRect, position ->
            val count = view.adapter?.itemCount ?: 0
            // The first item gets the wider edge margin on the left and the last on the right;
            // items in between get only the item gap on their left.
            outRect.left = if (position == 0) edgeSpacing else itemSpacing
            outRect.right = if (position == count - 1) edgeSpacing else 0
        })
    }

    /**
     * Swaps in a fresh, non-interactive crop view showing the bitmap, recycling the old view's
     * bitmap, then wires ratio changes, the cropped-file provider and the bitmap provider to it.
     */
    private fun inflateCropView(target: FrameLayout, bitmap: Bitmap) {
        cropView?.also { oldCrop ->
            val parent = oldCrop.parent as ViewGroup?
            if (parent != null) {
                parent.removeAllViews()
                // The bitmap is kept in the view tag so it can be recycled here when the view is
                // replaced.
                val oldBitmap = oldCrop.tag as Bitmap?
                oldBitmap?.recycle()
                oldCrop.tag = null
            }
        }
        val crop = CropImageView(this)
        crop.setImageBitmap(bitmap)
        crop.tag = bitmap
        crop.setGuidelines(0)
        val maskColor = crop.resources.getColor(ColorRes.crop_mask_color)
        crop.setCropMaskBackgroundColor(maskColor)
        crop.setOverlayBackground(maskColor.alphaColor(0.75f))
        crop.setSizeTextVisible(false)
        crop.setTouchEnabled(false)
        crop.setHandlesVisible(false)
        target.removeAllViews()
        target.addView(
            crop, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ).apply {
                gravity = Gravity.CENTER
            })
        // A ratio change fixes the crop to that ratio, with the stored height-width pair passed
        // back as width then height, and makes pathProvider save from this view.
        val callback: (ItemInfo) -> Unit = { item ->
            val ratio = item.getRatioPair()
            crop.setFixedAspectRatio(true)
            crop.setAspectRatio(ratio.second, ratio.first)
            pathProvider = { crop.saveCroppedImage() }
        }
        cropCallback = callback

        // A ratio chosen before this view existed is applied at once; otherwise pathProvider stays
        // unset until one is chosen.
        selectedRatio?.also {
            callback(it)
        }
        // Captures this bitmap so applyCropRect scales against the image currently shown.
        bitmapProvider = { bitmap }
        cropView = crop
    }

    /**
     * Horizontal example list spaced like the ratio lists, using its own wider edge margin.
     */
    private fun initExamples() {
        val list = binding.effectList
        list.layoutManager = FixBugLinearLayoutManager(
            this@AiPhotoVideoHugActivity,
            LinearLayoutManager.HORIZONTAL,
            false
        )
        list.adapter = examplesAdapter
        val edgeSpace: Int =
            (list.resources.getDimensionPixelOffset(DimenRes.example_edge_spacing))
        val space: Int = (list.resources.getDimensionPixelOffset(DimenRes.list_item_spacing))
        list.addItemDecoration(list.itemDecoration { outRect, position ->
            val count = list.adapter?.itemCount ?: 0
            outRect.left = if (position == 0) edgeSpace else space
            outRect.right = if (position == count - 1) edgeSpace else 0
        })
    }

    /**
     * Picks the generate button's action from VIP state and free uses, then enables it only when
     * the slots the current mode needs are filled.
     */
    private fun refreshButtons() {
        if (!AppConfigCache.isVip(false)) {
            val times = freeTimes.remaining() // Still available free times.
            Logger2.d(logTag, "freeTimes remain: $times")
            // Non-VIP users with free uses left can generate; with none left, tapping opens the
            // limit dialog instead.
            if (times > 0) {
                binding.adContainer.setOnClickListener(generateClickListener)
            } else {
                binding.adContainer.setOnClickListener(limitClickListener)
            }
            binding.iconPlay.isVisible = true
        } else {
            binding.adContainer.setOnClickListener(generateClickListener)
            binding.iconPlay.isVisible = false
        }
        if (isSingleTemplate()) {
            binding.adContainer.isEnabled = !imagePaths[4].isNullOrEmpty()
        } else if (isDuoTemplate()) {
            // In the two-image tab both solo slots must be filled; in the single tab only slot 3
            // counts.
            if (binding.frameRight.isSelected) {
                binding.adContainer.isEnabled = !imagePaths[1].isNullOrEmpty() &&
                        !imagePaths[2].isNullOrEmpty()
            } else if (binding.frameTop.isSelected) {
                binding.adContainer.isEnabled = !imagePaths[3].isNullOrEmpty()
            }
        } else {
            binding.adContainer.isEnabled = !imagePaths[4].isNullOrEmpty()
        }
    }

    /**
     * Stored as fields so refreshButtons can swap listeners without creating new objects each
     * time.
     */
    private val generateClickListener: View.OnClickListener = View.OnClickListener {
        toContinue(
            it
        )
    }

    private val limitClickListener: View.OnClickListener =
        View.OnClickListener { onLimitClick(it) }

    companion object

}
