/*
 * Shows a guide screen before a face template is opened, using one of four layouts picked by the
 * type flags. onCreate inflates that layout through the lazy binding and hands it to the matching
 * bind method. Each bind method sizes the status-bar spacer, fills any sample-image rows once the
 * row has been measured, and wires the start button to launchTemplate. launchTemplate either
 * passes the intent's template entry to the picker or returns result 1 to a caller that used
 * request code 100. Leaving the screen always closes it with a slide-to-bottom animation.
 */
package com.lanbetec.activity

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.widget.LinearLayoutCompat
import analytics.Analytics
import immersion.ImmersionCallback
import category.CategoryUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.cydelor.base.BaseEditActivity
import com.cydelor.base.FullscreenHelper
import com.cydelor.store.extension.model.TemplateItem
import com.cydelor.base.engine.addTouchEffect
import com.cydelor.base.util.overrideCloseTransition
import com.cydelor.common.utils.DensityUtils
import com.cydelor.common.utils.ScreenUtils
import databinding.LayoutAiFaceNoticeBinding
import databinding.LayoutAigcFaceNoticeBinding
import databinding.LayoutBabyPredictNoticeBinding
import databinding.LayoutLtxNoticeBinding
import launcher.PickerLauncher
import res.AnimResources
import res.DimenResources
import res.DrawableResources
import kotlin.math.min

class FaceNoticeActivity : BaseEditActivity(), ImmersionCallback {

    private val aiFaceType: Boolean by lazy {
        false
    }

    private val ltxType: Boolean by lazy {
        false
    }

    /**
     * The first true flag wins, checked in the order ltx, baby-predict, AI-face; when none is true
     * the AIGC layout is used. Reading binding in onCreate is what inflates it, so the flags must
     * be settled before then.
     */
    private val binding by lazy {
        when {
            isLtxType -> LayoutLtxNoticeBinding.inflate(layoutInflater)
            isBabyPredictType -> LayoutBabyPredictNoticeBinding.inflate(layoutInflater)
            isAiFaceType -> LayoutAiFaceNoticeBinding.inflate(layoutInflater)
            else -> LayoutAigcFaceNoticeBinding.inflate(layoutInflater)
        }
    }

    private val babyPredictType by lazy {
        false
    }

    private val isAiFaceType
        get() = aiFaceType

    private val isLtxType
        get() = ltxType

    private val isBabyPredictType
        get() = babyPredictType

    override fun getRouterPath() = "/gallery/facenotice"

    /**
     * The parent's default state is kept only on devices that have neither a notch nor a
     * full-screen display; on all others the deep-status variant is used.
     */
    override fun fullscreenDefaultShowState() {
        if (!FullscreenHelper.isNotchScreen() && !FullscreenHelper.isFullScreenDevice()) {
            super.fullscreenDefaultShowState()
        } else {
            fullscreenImplyShowStateWithDeepStatus()
        }
    }

    /**
     * This does not call super; it finishes directly, so the custom close animation is applied
     * right after finish.
     */
    override fun onBackPressed() {
        finish()
        overrideCloseTransition(
            AnimResources.activity_stay_in,
            AnimResources.activity_out_to_bottom
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        setFinishAnim(false)
        // Each binding type has its own bind method, and the casts match the type that was just
        // checked.
        when (binding) {
            is LayoutLtxNoticeBinding -> bindLtxView(binding as LayoutLtxNoticeBinding)
            is LayoutBabyPredictNoticeBinding -> bindBabyPredictView(binding as LayoutBabyPredictNoticeBinding)
            is LayoutAiFaceNoticeBinding -> bindAiFaceView(binding as LayoutAiFaceNoticeBinding)
            is LayoutAigcFaceNoticeBinding -> bindAigcFaceView(binding as LayoutAigcFaceNoticeBinding)
        }
    }

    private fun bindBabyPredictView(viewBinding: LayoutBabyPredictNoticeBinding) {
        // The spacer is resized only when no shared height is cached or the notch-aware height
        // differs from it.
        var statusBarHeight = getStatusBarHeightNotch()
        if (CategoryUtils.statusBarHeight == null || statusBarHeight != CategoryUtils.statusBarHeight) {
            viewBinding.statusBar.layoutParams.height = getStatusBarHeightNotch()
        }
        // The show event is logged on every bind, but the click event is logged only while the
        // baby-predict flag is true.
        Analytics.logEvent("AIface_guide_show")
        viewBinding.btnStart.setOnClickListener {
            if (isBabyPredictType) {
                Analytics.logEvent("AIface_guide_button_click")
            }
            // The activity's own intent is passed, so the extras it was started with decide what
            // happens on start.
            launchTemplate(intent)
        }
        viewBinding.ivBack.setOnClickListener {
            onBackPressed()
        }
    }

    private fun bindLtxView(viewBinding: LayoutLtxNoticeBinding) {
        var statusBarHeight = getStatusBarHeightNotch()
        if (CategoryUtils.statusBarHeight == null || statusBarHeight != CategoryUtils.statusBarHeight) {
            viewBinding.statusBar.layoutParams.height = getStatusBarHeightNotch()
        }
        viewBinding.btnStart.setOnClickListener {
            launchTemplate(intent)
        }

        val items = listOf(
            DrawableResources.bad_sample_1,
            DrawableResources.bad_sample_2,
            DrawableResources.bad_sample_3,
            DrawableResources.bad_sample_4,
            DrawableResources.bad_sample_5,
            DrawableResources.bad_sample_6
        )
        // Posting delays the work until llBad has been laid out; before that its height would be 0
        // and every image would get zero size.
        viewBinding.llBad.post {
            val carouselHeight = viewBinding.llBad.height
            // Sample images keep a 192:240 aspect ratio
            val carouselWidth = carouselHeight * 192 / 240
            val carouselSpace =
                resources.getDimension(DimenResources.ltx_sample_space).toInt()
            val screenWidth = ScreenUtils.getScreenWidth()
            // On screens narrower than 720 px the radius scales with image width and is treated as
            // dp, e.g. width 96 gives 16 dp; wider screens use a fixed 16 dp.
            val smallRadius =
                if (screenWidth < 720) carouselWidth / 6.0f else 16.0f
            val cornerSize = DensityUtils.dp2px(this, smallRadius)
            val cropTransform =
                RequestOptions().transform(
                    com.bumptech.glide.load.resource.bitmap.CenterCrop(),
                    RoundedCorners(cornerSize)
                )
            items.forEach {
                viewBinding.llBad.addView(ImageView(this).apply {
                    // Here this is the new ImageView, so Glide's request is tied to that view and
                    // loads the drawable with centre crop followed by rounded corners.
                    Glide.with(this).load(it).apply(cropTransform).into(this)
                    // Every image, including the last, gets the same right margin as the gap to
                    // the next one.
                    layoutParams = LinearLayoutCompat.LayoutParams(carouselWidth, carouselHeight)
                        .apply { rightMargin = carouselSpace }
                })
            }
        }
    }

    private fun bindAiFaceView(viewBinding: LayoutAiFaceNoticeBinding) {
        var statusBarHeight = getStatusBarHeightNotch()
        if (CategoryUtils.statusBarHeight == null || statusBarHeight != CategoryUtils.statusBarHeight) {
            viewBinding.statusBar.layoutParams.height = getStatusBarHeightNotch()
        }
        val entryInfo =
            intent.getParcelableExtra<TemplateItem>("key_mv_entry_info")
        // If the extra is missing or getIfFace returns null, the with-face preview is shown.
        val isIfFace = entryInfo?.getIfFace() ?: true
        if (isIfFace) {
            viewBinding.ivPreview.setImageResource(DrawableResources.notice_with_face)
        } else {
            viewBinding.ivPreview.setImageResource(DrawableResources.notice_without_face)
        }
        Analytics.logEvent("AIface_guide_show")
        viewBinding.btnStart.setOnClickListener {
            if (isAiFaceType) {
                Analytics.logEvent("AIface_guide_button_click")
            }
            launchTemplate(intent)
        }
        viewBinding.ivBack.setOnClickListener {
            onBackPressed()
        }
    }

    private fun bindAigcFaceView(viewBinding: LayoutAigcFaceNoticeBinding) {
        // Unlike the other layouts, the spacer height is set here with no comparison to the cached
        // value.
        viewBinding.statusBar.layoutParams.height = getStatusBarHeightNotch()
        viewBinding.ivBack.apply {
            // addTouchEffect returns the view it was given, so the click listener is set on ivBack
            // itself.
            addTouchEffect(this).setOnClickListener {
                onBackPressed()
            }
        }
        viewBinding.btnStart.setOnClickListener {
            launchTemplate(intent)
        }

        val items = listOf(
            DrawableResources.good_sample_1,
            DrawableResources.good_sample_2,
            DrawableResources.good_sample_3,
            DrawableResources.good_sample_4,
            DrawableResources.good_sample_5
        )
        val aiAvatarItems = listOf(
            DrawableResources.bad_sample_1,
            DrawableResources.bad_sample_2,
            DrawableResources.bad_sample_3,
            DrawableResources.bad_sample_4,
            DrawableResources.bad_sample_5,
            DrawableResources.bad_sample_6
        )
        // Both rows are sized from llGood's measured height, so llBad images end up the same size
        // as llGood images.
        viewBinding.llGood.post {
            val height = resources.getDimension(DimenResources.aigc_sample_max_height).toInt()
            // The height is capped by the dimen, e.g. a 900 px row with a 600 px cap gives 600 px
            // high, 480 px wide images.
            val realHeight = min(viewBinding.llGood.height, height)
            // Sample images keep a 192:240 aspect ratio
            val width = realHeight * 192 / 240
            val space = resources.getDimension(DimenResources.aigc_sample_space).toInt()
            val screenWidth = ScreenUtils.getScreenWidth()
            // Same radius rule as the ltx layout, based on the capped width.
            val smallRadius =
                if (screenWidth < 720) width / 6.0f else 16.0f
            val cornerSize = DensityUtils.dp2px(this, smallRadius)
            val cropTransform =
                RequestOptions().transform(
                    com.bumptech.glide.load.resource.bitmap.CenterCrop(),
                    RoundedCorners(cornerSize)
                )
            items.forEach {
                viewBinding.llGood.addView(ImageView(this).apply {
                    Glide.with(this).load(it).apply(cropTransform).into(this)
                    layoutParams =
                        LinearLayoutCompat.LayoutParams(width, realHeight).apply { rightMargin = space }
                })
            }
            aiAvatarItems.forEach {
                viewBinding.llBad.addView(ImageView(this).apply {
                    Glide.with(this).load(it).apply(cropTransform).into(this)
                    layoutParams =
                        LinearLayoutCompat.LayoutParams(width, realHeight).apply { rightMargin = space }
                })
            }
            // This check uses llGood's height as measured before the cap, so the scroller is
            // pinned only when the row was taller than the cap.
            if (viewBinding.llGood.height > height) {
                viewBinding.hscGood.apply {
                    val params = layoutParams as LinearLayoutCompat.LayoutParams
                    params.height = height
                    // Dropping the weight stops the scroller from stretching to fill its parent
                    // again, so the fixed height holds.
                    params.weight = 0.0f
                    layoutParams = params
                }
                // The root is laid out again so the freed space goes to the other views.
                viewBinding.root.requestLayout()
            }
        }
    }

    /**
     * If a template entry is present, the picker opens it and this screen finishes. Otherwise the
     * screen closes with result 1 only when the request-code extra is 100. With neither, the click
     * does nothing and the screen stays open; a missing request code reads as -1.
     */
    private fun launchTemplate(intent: Intent) {
        val entryInfo: TemplateItem? =
            intent.getParcelableExtra("key_mv_entry_info")
        entryInfo?.let {
            PickerLauncher.openTemplate(
                entryInfo,
                this,
                isFromCitizenCard = true
            )
            finish()
        } ?: run {
            if (intent.getIntExtra("key_intent_request_code", -1) == 100) {
                setResult(1)
                finish()
            }
        }
    }
}
