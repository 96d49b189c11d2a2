/*
 * Shows a waiting screen while four face-style generation tasks run, then opens the result gallery
 * once they have finished. onCreate gets the template either from the intent or from what
 * AiFaceManager already holds, turns its skin and gender into request parameters, and calls
 * createAllTask before AiFaceManager.startLoading. createAllTask draws four style ids from
 * AiFaceManager's remaining pool and gives each task its own listener. The listeners share
 * completedCount, failedCount and hasDownloadResult to decide when to leave the screen. onResume
 * sets up the VIP-dependent speed-up controls and fits the preview image to a 2:3 frame.
 */
package com.lanbetec.facefusion

import analytics.Analytics
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import category.CategoryUtils
import com.bumptech.glide.Glide
import com.cydelor.ai.base.BaseTask
import com.cydelor.base.AppConfigCache
import com.cydelor.base.BaseEditActivity
import com.cydelor.base.RouterHelper
import com.cydelor.base.bean.MagicAiTemplate
import com.cydelor.base.util.navigateOptional
import com.cydelor.base.view.aiface.AiFaceManager
import com.cydelor.common.utils.Logger2
import com.cydelor.common.utils.ScreenUtils
import com.cydelor.common.utils.WindowUtils
import databinding.ActivityFaceAigcBinding
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import listener.TaskListener
import res.R
import toast.ToastUtils

class FaceAigcActivity : BaseEditActivity() {
    /**
     * Inflated in onCreate; task listeners and the onResume layout code read it after that.
     */
    private lateinit var binding: ActivityFaceAigcBinding
    /**
     * onCreate fills in only the "tag" and "gender" keys, and only when the template supplies
     * meaningful values.
     */
    private var requestParams = hashMapOf<String, String>()
    /**
     * Counts tasks that reported upload success or any failure other than code 31500. Navigation
     * needs this to reach 4.
     */
    var completedCount = 0
    /**
     * Reaching 4 means every task failed, and the screen then moves on even though no download
     * exists.
     */
    var failedCount = 0
    /**
     * Set by the first non-empty download path and never reset in this class.
     */
    var hasDownloadResult = false

    private fun openSubscribePage() {
        val navigation = RouterHelper.getInstance()
            .build("/other/subscribe")
            .withString("open_from", "roop_speed")
        navigation.navigateOptional(this)
    }

    /**
     * Empties the selected list, then refills the remaining pool from the current template when
     * fewer than four ids are left. This lets repeated runs keep drawing styles that have not been
     * used yet.
     */
    fun createAllTask(params: HashMap<String, String>) {
        AiFaceManager.selectedStyleIds().clear()
        if (AiFaceManager.remainingStyleIds().isEmpty() || AiFaceManager.remainingStyleIds().size < 4) {
            AiFaceManager.remainingStyleIds().clear()
            // 把styleId list赋值
            AiFaceManager.currentTemplate()?.let { template ->
                template.styleIdList?.forEach { style ->
                    AiFaceManager.remainingStyleIds().add(style.toInt())
                }
            }
        }

        // If the template itself lists fewer than four styles, a toast is shown and no task
        // starts.
        if (AiFaceManager.remainingStyleIds().size < 4) {
            ToastUtils.showMessage(this, "该效果模板不够")
            return
        }
        Logger2.log("createTask", "createAllTask styleIdList:${AiFaceManager.currentTemplate()?.styleIdList}")
        // Four rounds, one task per round.
        for (i in 0..3) {
            Logger2.log("createTask", "createAllTask remainingList:${AiFaceManager.remainingStyleIds()}")
            Logger2.log("createTask", "createAllTask selectedList:${AiFaceManager.selectedStyleIds()}")
            // Each chosen id is removed from the pool, so a repeat is possible only when the pool
            // holds duplicate ids. In that case the else branch logs it and the round starts no
            // task.
            var id = AiFaceManager.remainingStyleIds().random()
            Logger2.log("createTask", "createAllTask id:$id")
            if (!AiFaceManager.selectedStyleIds().contains(id)) {
                AiFaceManager.selectedStyleIds().add(id)
                AiFaceManager.remainingStyleIds().remove(id)
                // The listener captures this round's id, which onUpdateProgress uses to tell its
                // own task apart from the others.
                val callback = object : TaskListener {
                    override fun onUploadComplete(baseTask: BaseTask) {
                        // Because completedCount is still 0, only the first callback to arrive,
                        // whether success or counted failure, refreshes the template list.
                        if (completedCount == 0){
                            //第一次接口返回成功的时候更新模板列表
                            AiFaceManager.updateTemplateList()
                        }
                        completedCount++
                    }

                    override fun onFailure(code: Int, msg: String?) {
                        super.onFailure(code, msg)
                        // Code 31500 shows a tip and closes the screen without touching either
                        // counter.
                        if (31500 == code) {
                            ToastUtils.showMessageRes(
                                this@FaceAigcActivity,
                                R.string.face_aigc_strategy_limit_tips
                            )
                            finish()
                        } else {
                            if (completedCount == 0){
                                //第一次接口返回成功的时候更新模板列表
                                AiFaceManager.updateTemplateList()
                            }
                            failedCount++
                            completedCount++
                            if ((completedCount == 4 && hasDownloadResult) || (failedCount == 4)) {
                                Logger2.log("onDownloadComplete", "done,to other activity")
                                // Skips navigation if the activity was already destroyed, for
                                // example after the back button released the manager.
                                if (!isActivityDestroyed()) {
                                    val navigation = RouterHelper.getInstance().build("/gallery/aigcroopresult")
                                    navigation.navigateOptional(this@FaceAigcActivity)
                                    // finish is delayed 500 ms so the result route is opened
                                    // before this screen closes.
                                    lifecycleScope.launch {
                                        delay(500)  // 延迟500毫秒
                                        finish()
                                    }
                                }
                            }
                        }
                    }

                    // Left empty; results are tracked only through onDownloadComplete.
                    override fun onResultPaths(
                        imagePaths: List<String>?,
                        bigImages: List<String>?,
                        paidImages: List<String>?
                    ) {
                    }

                    override fun onUpdateProgress(progress: Float) {
                        // Only the task that AiFaceManager currently holds drives the bar. The id
                        // is compared as a string against styleId().
                        if ("${id}" == AiFaceManager.currentTaskHolder()?.task()?.styleId()) {
                            if (progress > 1f && progress > 0f)  {
                                if (binding.pbLoading.visibility != View.VISIBLE) {
                                    binding.pbLoading.visibility = View.VISIBLE
                                }
                            }
                            val params = binding.pbLoading.layoutParams
                            // Progress is read as a percentage of the track width. For example,
                            // progress 40 on a 500 px progressBar gives a width of 200 px.
                            params.width = ((progress / 100) * binding.progressBar.width).toInt()
                            binding.pbLoading.layoutParams = params
                        }
                    }

                    override fun onDownloadComplete(path: String?) {
                        Logger2.log("onDownloadComplete", path)
                        // Null or empty paths are ignored. A real path sets the flag, and this
                        // callback navigates only if all four tasks have already been counted.
                        if (!TextUtils.isEmpty(path)) {
                            hasDownloadResult = true
                            if (completedCount == 4) {
                                Logger2.log("onDownloadComplete", "done,to other activity")
                                if (!isActivityDestroyed()) {
                                    val navigation = RouterHelper.getInstance().build("/gallery/aigcroopresult")
                                    navigation.navigateOptional(this@FaceAigcActivity)
                                    lifecycleScope.launch {
                                        delay(500)  // 延迟500毫秒
                                        finish()
                                    }
                                }
                            }
                        }
                    }
                }
                Logger2.log("createTask", "createTask id:$id")
                // Only keys present in params are copied, and effectType always carries the chosen
                // id as a string.
                val taskParams = HashMap<String, Any>()
                if (params.containsKey("tag")) {
                    taskParams["tag"] = params["tag"]!!
                }
                if (params.containsKey("gender")) {
                    taskParams["gender"] = params["gender"]!!
                }
                taskParams["effectType"] = "$id"
                AiFaceManager.createTask(id, taskParams, callback)
            } else {
                Logger2.log("createTask", "createAllTask multi id:$id")
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The manager is released after the default back handling, matching the back button's
        // release-then-finish.
        AiFaceManager.release()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFaceAigcBinding.inflate(layoutInflater)
        setContentView(binding.root)
        Analytics.onEvent("roop_loading_show")
        val statusHeight = getStatusBarHeightNotch()
        // The status bar spacer is resized when no cached height exists or the cached height
        // differs from the current one.
        if (CategoryUtils.statusBarHeight == null || statusHeight != CategoryUtils.statusBarHeight) {
            binding.statusBarView.layoutParams.height = getStatusBarHeightNotch()
        }
        val fromValue = intent.getStringExtra("face_fusion_from")
        // The speed-up entry, which opens the subscribe page, is hidden for VIP users.
        binding.clSpeedUp.visibility = if (AppConfigCache.isVip(false)) {
            View.GONE
        } else {
            View.VISIBLE
        }
        if (ScreenUtils.isRtl(this)) {
            binding.rotatedView.rotationY = 180f
        }
        binding.clSpeedUp.setOnClickListener {
            openSubscribePage()
        }
        binding.backButton.setOnClickListener {
            AiFaceManager.release()
            finish()
        }
        var faceaigcParams: MagicAiTemplate? = null
        // Two entry routes are accepted, and any other value closes the screen. The choose-style
        // route requires both an image path and a template in the intent.
        if (fromValue == "ARG_FROM_AIGCFACE_CHOOSE_STYLE") {
            val imagePath = intent.getStringExtra("imagePath")
            if (imagePath == null) {
                finish()
                return
            }
            intent?.getParcelableExtra<MagicAiTemplate?>("ARG_FACEAIGC_PARAMS")?.let {
                faceaigcParams = it
            }
            if (faceaigcParams == null) {
                finish()
                return
            }
            AiFaceManager.setup(faceaigcParams, imagePath)
            // Clearing the pool makes createAllTask refill it from this newly set up template.
            AiFaceManager.remainingStyleIds().clear()
        } else if (fromValue == "ARG_FROM_FACEAIGC_RESULT") {
            // The result route calls setup with no arguments and reuses the template AiFaceManager
            // already holds.
            AiFaceManager.setup()
            faceaigcParams = AiFaceManager.currentTemplate()
        } else {
            finish()
            return
        }

        // A skin value of 0 sends no tag and a gender of 2 sends no gender. A missing template
        // closes the screen.
        faceaigcParams?.let { template ->
            val tag = template.skin
            val gender = template.gender
            if (tag != 0) {
                requestParams["tag"] = tag.toString()
            }
            if (gender != 2) {
                requestParams["gender"] = gender.toString()
            }
        } ?: run {
            finish()
            return
        }
        binding.titleText.text = AiFaceManager.currentTemplate()?.displayName
        // Tasks are created before startLoading is called.
        createAllTask(requestParams)
        AiFaceManager.startLoading()
    }

    override fun onResume() {
        super.onResume()
        //region 根据VIP状态显示/隐藏加速入口
        val isVIP = AppConfigCache.isVip(false)
        // Runs on every resume, so the entry reflects the VIP status after the user returns from
        // the subscribe page.
        binding.clSpeedUp.visibility = if (isVIP) {
            View.INVISIBLE
        } else {
            View.VISIBLE
        }
        binding.clSpeedUpProgress.visibility = if (isVIP) {
            View.GONE
        } else {
            View.VISIBLE
        }
        if (isVIP) {
            // VIP and non-VIP users get different bottom margins for the bottom layout. The
            // speed-up margin is adjusted only when a navigation bar is shown.
            val params = binding.bottomLayout.layoutParams as ViewGroup.MarginLayoutParams
            params.bottomMargin = resources.getDimension(R.dimen.face_aigc_bottom_margin_vip).toInt()
            if (WindowUtils.isNavigationBarShown(this)) {
                val params = binding.clSpeedUp.layoutParams as ViewGroup.MarginLayoutParams
                params.bottomMargin = resources.getDimension(R.dimen.face_aigc_speed_up_bottom_margin).toInt()
            }
        } else {
            val params = binding.bottomLayout.layoutParams as ViewGroup.MarginLayoutParams
            params.bottomMargin = resources.getDimension(R.dimen.face_aigc_bottom_margin).toInt()
            if (WindowUtils.isNavigationBarShown(this)) {
                val params = binding.clSpeedUp.layoutParams as ViewGroup.MarginLayoutParams
                params.bottomMargin = resources.getDimension(R.dimen.face_aigc_speed_up_bottom_margin).toInt()
            }
        }
        //endregion

        binding.previewImage.post {
            // The size is read inside post, after layout, when the container has real dimensions.
            val previewImageContainerHeight = binding.previewContainer.height
            val previewImageContainerWidth = binding.previewContainer.width
            // The preview is fitted into a 2:3 frame. For example, a 900x1200 container (ratio
            // 0.75) gets 800x1200. A 600x1200 container (ratio 0.5) gets 600x900.
            if (previewImageContainerWidth.toFloat() / previewImageContainerHeight.toFloat() > 2 / 3f) {
                val params = binding.previewImage.layoutParams as ViewGroup.MarginLayoutParams
                params.width = (previewImageContainerHeight.toFloat() * (2 / 3f)).toInt()
                params.height = previewImageContainerHeight
            } else {
                val params = binding.previewImage.layoutParams as ViewGroup.MarginLayoutParams
                params.width = previewImageContainerWidth
                params.height = (previewImageContainerWidth.toFloat() * 1.5f).toInt()
            }
            // The template's detail image is loaded into the preview only when one is set.
            AiFaceManager.currentTemplate()?.let {
                if (it.detailImg != null) {
                    Glide.with(this)
                        .load(AiFaceManager.currentTemplate()?.detailImg)
                        .into(binding.previewImage)
                }
            }
        }
    }
}
