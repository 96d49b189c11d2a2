/*
 * Shows a horizontally paged carousel of style templates next to a strip of recently used face
 * photos, and sends the chosen photo and template to the face generation screen. The photo list in
 * imagePaths is loaded from app storage in onCreate, changed on delete, on a picker result and on
 * navigation, and after each change it is pushed to the adapter and written back as JSON so the
 * strip and storage match. Templates arrive from the view model, and the pager's selected page
 * decides which template is sent on. Preview access depends on VIP status: VIP users go straight
 * through, others spend a stored reward-ad count or are sent to the subscribe screen.
 */
package com.lanbetec.magic

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.activity.viewModels
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.lanbetec.activity.aigcroop.AigcRoopRedrawGlobalBidding
import com.google.gson.Gson
import com.cydelor.base.AppConfigCache
import com.cydelor.base.BaseEditActivity
import com.cydelor.base.RouterHelper
import com.cydelor.base.album.AlbumReplaceDataParcelable
import com.cydelor.base.bean.MagicAiTemplate
import com.cydelor.base.bean.RoopImageData
import com.cydelor.base.manager.VipManager
import com.cydelor.base.util.ARouterHelper
import com.cydelor.common.utils.DensityUtils
import com.cydelor.common.utils.Logger2
import com.cydelor.common.utils.ScreenUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import launcher.PickerLauncher
import immersion.ImmersionCallback
import category.CategoryUtils
import analytics.Analytics
import res.DimenResources
import com.cydelor.edit.StringRes2
import xe.ActivityMagicAiStyleDetailBinding
import kotlin.math.abs

class MagicAiStyleDetailActivity : BaseEditActivity(), ImmersionCallback {
    private val binding by lazy { ActivityMagicAiStyleDetailBinding.inflate(layoutInflater) }
    private val isRtl by lazy { resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL }
    private val viewModel: MagicStyleResViewModel by viewModels()
    /**
     * The intent extras are read once on first access, and each falls back to 0 or an empty path
     * when the caller leaves it out.
     */
    private val gender by lazy { intent.getIntExtra("intent_magic_style_gender", 0) }
    private val skin by lazy { intent.getIntExtra("intent_magic_style_skin", 0) }
    private val imagePath by lazy { intent.getStringExtra("intent_magic_style_image_path") ?: "" }
    private val selectorPos by lazy { intent.getIntExtra("intent_magic_style_item_pos", 0) }
    /**
     * The shared recent-photo list; every method that changes it also calls setItems and
     * saveImagePaths.
     */
    var imagePaths: ArrayList<String>? = ArrayList()
        private set
    private var currentPosition = 0
    private lateinit var detailItemAdapter: DetailAdapter
    private var imageAdapter: FaceSelectAdapter? = null
    private var showAdJob: Job? = null

    override fun getRouterPath(): String = "/gallery/magicstyledetail"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // Restores the persisted photo list, and an empty or missing JSON string leaves the list
        // empty.
        val roopImagesJson = AppConfigCache.appStorage.getRoopImagesJson()
        if (!TextUtils.isEmpty(roopImagesJson)) {
            Gson().fromJson(roopImagesJson, RoopImageData::class.java)?.let {
                if (!it.imagePaths.isNullOrEmpty()) {
                    imagePaths?.addAll(it.imagePaths!!)
                }
            }
        }

        imageAdapter = FaceSelectAdapter(object : FaceSelectAdapter.OnSelectListener {
            // Removing a photo refreshes the strip, re-evaluates the empty state (which can
            // disable the preview buttons) and persists the shorter list.
            override fun onDelete(position: Int) {
                imagePaths?.removeAt(position)
                imageAdapter?.setItems(imagePaths)
                updateEmptyState()
                saveImagePaths()
            }
        })
        imageAdapter!!.setItems(imagePaths)
        binding.rvImages.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        binding.rvImages.addItemDecoration(object : RecyclerView.ItemDecoration() {
            private val spacing = resources.getDimension(DimenResources.itemSpacing).toInt()

            // Puts the gap on the leading edge of each thumbnail, on the right in right-to-left
            // layouts and on the left otherwise.
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                parent.getChildLayoutPosition(view)
                if (isRtl) {
                    outRect.right = spacing
                } else {
                    outRect.left = spacing
                }
            }
        })
        binding.rvImages.adapter = imageAdapter

        if (imagePaths != null && imagePaths!!.size == 0) {
            binding.rvImages.visibility = View.INVISIBLE
        } else {
            binding.rvImages.visibility = View.VISIBLE
        }
        updateEmptyState()

        // The status-bar spacer is resized only when the measured notch height differs from the
        // one held by CategoryUtils.
        val notchHeight = getStatusBarHeightNotch()
        if (notchHeight != CategoryUtils.notchHeight) {
            binding.viewStatusBar.layoutParams.height = getStatusBarHeightNotch()
        }

        detailItemAdapter = DetailAdapter(this@MagicAiStyleDetailActivity)
        loadStyles()

        binding.ivBack.setOnClickListener { onBackClicked(it) }

        // With clipChildren off on the pager's inner view, scaled neighbour pages can draw beyond
        // their bounds, and the 16% padding on each side leaves room for them to peek in.
        binding.viewPager.getChildAt(0).overScrollMode = View.OVER_SCROLL_NEVER
        (binding.viewPager.getChildAt(0) as ViewGroup).clipChildren = false
        binding.viewPager.apply {
            adapter = detailItemAdapter
            offscreenPageLimit = 2
            setPadding((0.16f * ScreenUtils.getScreenWidth()).toInt(), 0, (0.16f * ScreenUtils.getScreenWidth()).toInt(), 0)

            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                // Keeps currentPosition and the title in sync with the visible template, and logs
                // a preview event with the template's group id for each page change.
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    Analytics.logEvent("roop_slide_click")
                    this@MagicAiStyleDetailActivity.currentPosition = position
                    val template = this@MagicAiStyleDetailActivity.detailItemAdapter.currentList[position] as MagicAiTemplate
                    binding.tvStyleName.text = template.displayName
                    Analytics.logEventWithParam("roop_style_preview_show", "type", template.groupId.toString())
                }
            })

            setPageTransformer { page, position ->
                applyPageTransform(this@apply, page, position)
            }

            // At this point currentPosition is still 0, so the pager starts on the first page
            // until loadStyles jumps to the requested one; requestTransform applies the scaling
            // before any scroll happens.
            endFakeDrag()
            if (!isFakeDragging) {
                setCurrentItem(currentPosition, false)
            }
            requestTransform()
        }

        binding.btnAddPhoto.setOnClickListener { onAddPhotoClicked(it) }
        binding.layoutAddPhotoSecondary.setOnClickListener { onAddPhotoClickedSecondary(it) }
    }

    /**
     * Runs on every resume, so the bidding slots are set and a reward ad is preloaded again each
     * time the screen returns to the front.
     */
    private fun loadBiddingConfig() {
        val placementIds = listOf("70","72")
        AigcRoopRedrawGlobalBidding.setSlotIds(placementIds)
        AigcRoopRedrawGlobalBidding.preload()
    }

    override fun onResume() {
        super.onResume()
        loadBiddingConfig()
        updateProButton()
    }

    /**
     * On success the list is submitted and the pager jumps to selectorPos, which must be a valid
     * index into items; a failure or an empty list leaves the pager empty.
     */
    private fun loadStyles() {
        viewModel.loadStyles(
            gender,
            fail = {

            },
            success = { items ->
                if (items != null && items.isNotEmpty()) {
                    detailItemAdapter.submitList(items)
                    binding.viewPager.setCurrentItem(selectorPos, false)
                    val template = items[selectorPos]
                    binding.tvStyleName.text = template.displayName
                }
            })
    }

    private fun onBackClicked(view: View) {
        finish()
    }

    private fun onAddPhotoClicked(view: View) {
        Analytics.logEvent("roop_face_add_click")
        PickerLauncher.pickImage(PickerLauncher.getLauncher(), this, 100)
    }

    private fun onAddPhotoClickedSecondary(view: View) {
        Analytics.logEvent("roop_face_add_click")
        PickerLauncher.pickImage(PickerLauncher.getLauncher(), this, 100)
    }

    /**
     * Any earlier ad job that is still running is cancelled first, so only one ad flow can count
     * down and navigate. Once showRewardAd returns and the coroutine is still active, one preview
     * credit is used up on the main thread and the user goes on to generation, for example a count
     * of 2 becomes 1.
     */
    private fun showAd() {
        if (showAdJob != null && showAdJob!!.isActive) {
            showAdJob?.cancel()
        }

        showAdJob = lifecycleScope.launch {
            AigcRoopRedrawGlobalBidding.showRewardAd(this@MagicAiStyleDetailActivity)
            if (isActive) {
                withContext(Dispatchers.Main) {
                    AppConfigCache.appStorage.setRoopAdCount(AppConfigCache.appStorage.roopAdCount - 1)
                    navigateToFaceAigc()
                }
            }
        }
    }

    /**
     * VIP users get a 54dp pro button that opens the preview directly. Other users see the
     * remaining ad previews as "remaining/total" while the count is above zero. When the count
     * reaches zero the ad option is hidden and the pro button grows, and the pro button then leads
     * to the subscribe screen.
     */
    private fun updateProButton() {
        if (VipManager.isVip(false)) {
            binding.layoutGetPro.updateLayoutParams {
                height = DensityUtils.dpToPx(this@MagicAiStyleDetailActivity, 54f)
            }
            val params = binding.layoutGetPro.layoutParams as ViewGroup.MarginLayoutParams
            params.marginStart = resources.getDimension(DimenResources.itemSpacing).toInt()
            params.marginEnd = resources.getDimension(DimenResources.itemSpacing).toInt()
            binding.tvGetPro.text = getString(StringRes2.proButtonText)
            binding.layoutPreviewAd.visibility = View.GONE
            binding.layoutGetPro.setOnClickListener { onPreviewClicked(it) }
        } else {
            val cache = AppConfigCache.appStorage
            var rawAdCount = cache.roopAdCount
            // -1 means the ad preview count has not been initialised yet
            if (rawAdCount == -1) {
                // A stored count of -1 is replaced by 2, so a first visit shows "2/" followed by
                // the stored total.
                cache.setRoopAdCount(2, true)
                rawAdCount = 2
            }

            if (rawAdCount > 0) {
                binding.tvAdCount.text = rawAdCount.toString() + "/" + cache.roopAdRawCount
                binding.layoutPreviewAd.setOnClickListener { onPreviewAdClicked(it) }
            } else {
                binding.layoutGetPro.updateLayoutParams {
                    height = DensityUtils.dpToPx(this@MagicAiStyleDetailActivity, 54f)
                }
                val params = binding.layoutGetPro.layoutParams as ViewGroup.MarginLayoutParams
                params.marginStart = resources.getDimension(DimenResources.proButtonMargin).toInt()
                params.marginEnd = resources.getDimension(DimenResources.proButtonMargin).toInt()
                binding.layoutPreviewAd.visibility = View.GONE
            }

            binding.layoutGetPro.setOnClickListener {
                RouterHelper.getInstance().build("/other/subscribe")
                    .withString("open_from", "roop_preview")
                    .let {
                        ARouterHelper.navigateOptional(it, this@MagicAiStyleDetailActivity)
                    }
            }
        }
    }

    /**
     * Scales each page by how far it is from the centre. At position 0 the scale is about 1.0, at
     * 0.5 it is 0.5 × 0.2 + 0.8 = 0.9, and pages one or more slots away stay at 0.8. Alpha stays
     * at 1.0 in both branches.
     */
    private fun applyPageTransform(pager: ViewPager2, page: View, position: Float) {
        if (abs(position) <= 1) {
            val scale = (1 - abs(position)) * 0.19999999f + 0.8f
            page.scaleX = scale
            page.scaleY = scale
            page.alpha = (1 - abs(position)) * 0.0f + 1.0f
        } else {
            page.scaleX = 0.8f
            page.scaleY = 0.8f
            page.alpha = 1.0f
        }

        // The horizontal shift is pageOffsetPx multiplied by the position modulo the offscreen
        // limit of 2.
        page.translationX = -pageOffsetPx.toInt() * (position % pager.offscreenPageLimit)
    }

    private fun onPreviewClicked(view: View) {
        // The template comes from the pager's current item, which must index into the submitted
        // list.
        val template = detailItemAdapter.currentList[binding.viewPager.currentItem] as MagicAiTemplate
        Analytics.logEventWithParam("roop_style_preview_click", "type", template.groupId.toString())
        navigateToFaceAigc()
    }

    private fun onPreviewAdClicked(view: View) {
        val template = detailItemAdapter.currentList[binding.viewPager.currentItem] as MagicAiTemplate
        Analytics.logEventWithParam("roop_style_preview_click", "type", template.groupId.toString())
        showAd()
    }

    /**
     * Moves the selected photo to the front, resets the selection to it, persists the order and
     * then opens generation with that path and the current template. For example [a, b, c] with c
     * selected becomes [c, a, b] with selection 0. It reads imagePaths at selectedPosition, so the
     * list must not be empty; updateEmptyState disables the preview buttons in that case.
     */
    private fun navigateToFaceAigc() {
        // Move the selected image to the front of the recent list
        val selectedPath = if (imagePaths != null) imagePaths!![imageAdapter!!.selectedPosition] else null
        if (imagePaths != null) {
            imagePaths!!.removeAt(imageAdapter!!.selectedPosition)
        }
        if (imagePaths != null) {
            imagePaths!!.add(0, selectedPath!!)
        }
        imageAdapter?.setItems(imagePaths)
        imageAdapter?.selectedPosition = 0

        saveImagePaths()

        val item = detailItemAdapter.currentList[binding.viewPager.currentItem] as MagicAiTemplate
        // The skin and gender from the launching intent are written onto the template object
        // before it is passed on as a parcelable.
        item.skin = skin
        item.gender = gender

        val build = RouterHelper.getInstance().build("/gallery/faceaigc")
        build.withString("face_fusion_from", "ARG_FROM_AIGCFACE_CHOOSE_STYLE")
            .withString("imagePath", selectedPath)
            .withParcelable(
                "ARG_FACEAIGC_PARAMS", item
            )
        ARouterHelper.navigateOptional(build, this@MagicAiStyleDetailActivity, false)
    }

    /**
     * Stores the whole list as JSON so onCreate can rebuild it on the next launch.
     */
    private fun saveImagePaths() {
        val json = Gson().toJson(RoopImageData(imagePaths))
        AppConfigCache.appStorage.setRoopImagesJson(json)
    }

    /**
     * An empty list hides the strip and secondary add button, shows the main add button and the
     * hints, and disables the preview controls for the user's tier. A non-empty list reverses all
     * of that. VIP status here comes from app storage, while updateProButton asks VipManager.
     */
    fun updateEmptyState() {
        // A null list counts as non-empty here, so it takes the else branch.
        if (imagePaths != null && imagePaths!!.size == 0) {
            imageAdapter?.selectMode = false
            imageAdapter?.selectedPosition = 0
            binding.rvImages.visibility = View.INVISIBLE
            binding.layoutAddPhotoSecondary.visibility = View.INVISIBLE
            binding.btnAddPhoto.visibility = View.VISIBLE
            binding.layoutEmptyTips.visibility = View.VISIBLE
            binding.tvEmptyHint.visibility = View.VISIBLE

            if (AppConfigCache.appStorage.isVipUser(false)) {
                binding.layoutGetPro.setEnabled(false)
                binding.tvGetPro.setEnabled(false)
            } else {
                binding.layoutPreviewAd.setEnabled(false)
                binding.tvAdCount.setEnabled(false)
                binding.btnSecondary.setEnabled(false)
                binding.tvSecondaryAction.setEnabled(false)
                binding.tvAdCount.setEnabled(false)
            }
        } else {
            binding.rvImages.visibility = View.VISIBLE
            binding.layoutAddPhotoSecondary.visibility = View.VISIBLE
            binding.btnAddPhoto.visibility = View.INVISIBLE
            binding.layoutEmptyTips.visibility = View.INVISIBLE
            binding.tvEmptyHint.visibility = View.INVISIBLE

            if (AppConfigCache.appStorage.isVipUser(false)) {
                binding.layoutGetPro.setEnabled(true)
                binding.tvGetPro.setEnabled(true)
            } else {
                binding.layoutPreviewAd.setEnabled(true)
                binding.tvAdCount.setEnabled(true)
                binding.tvAdCount.setEnabled(true)
                binding.btnSecondary.setEnabled(true)
                binding.tvSecondaryAction.setEnabled(true)
                binding.tvAdCount.setEnabled(true)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger2.info("RecommendMaterialDialog", "onActivityResult")
        super.onActivityResult(requestCode, resultCode, data)
        // RESULT_FIRST_USER reopens the picker with the same request code 100, and other non-OK
        // results are ignored.
        if (resultCode != RESULT_OK) {
            if (resultCode == RESULT_FIRST_USER) {
                PickerLauncher.pickImage(PickerLauncher.getLauncher(), this, 100)
            }
        } else if (data != null && data.hasExtra("key_gallery_rp_data")) {
            val albumReplaceData =
                data.getParcelableExtra<AlbumReplaceDataParcelable>("key_gallery_rp_data")
            val imagePath = albumReplaceData?.path
            Logger2.info("onActivityResult", imagePath)
            // A photo already in the list is moved to the front rather than added twice.
            if (imagePaths != null && imagePaths!!.contains(imagePath)) {
                if (imagePaths != null) {
                    imagePaths!!.remove(imagePath)
                }
                if (imagePaths != null) {
                    imagePaths!!.add(0, imagePath!!)
                }
            } else {
                if (imagePaths != null) {
                    imagePaths!!.add(0, imagePath!!)
                }

                // Drop the oldest image once the list reaches ten entries
                if (imagePaths!!.size >= 10) {
                    if (imagePaths != null) {
                        imagePaths!!.removeAt(imagePaths!!.size - 1)
                    }
                }
            }
            // The new photo becomes the selection at index 0, the empty state is refreshed and the
            // list is persisted.
            updateEmptyState()

            imageAdapter?.setItems(imagePaths)
            imageAdapter?.selectedPosition = 0
            saveImagePaths()
        }
    }

    companion object {
        /**
         * Shared by every instance through the companion object and read by applyPageTransform as
         * the per-page horizontal shift.
         */
        private var pageOffsetPx = 0f
    }
}
