/*
 * Shows a music picker with a tab strip of groups (groupViewPager) over a paged list of tracks per
 * group (viewPager), and returns the chosen track to the caller as a BeatAudioInfo result. On
 * create it reads templates cached in preferences, and fetches them from the server only when the
 * cache yields nothing. Both paths append the for-you templates to the list, store the result in
 * templates, and rebuild tabs and pages through refreshMusicList. A locked track chosen by a
 * non-VIP user is parked in selectedCate behind the unlock dialog, and is delivered later by the
 * reward ad listener or the subscription result. Preview playback runs through the pager's
 * play/stop callbacks on one lazily created PlayerHolder, guarded by isPreparing and the shared
 * MusicPlayState flag.
 */
package com.cydelor.edit.cloudmusic

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import com.google.android.exoplayer2.ExoPlaybackException
import com.cydelor.base.BaseEditActivity
import com.cydelor.base.KeyValueStore
import com.cydelor.base.RouterHelper
import com.cydelor.base.bean.MusicCateBean
import com.cydelor.base.bean.ResourceRepo
import com.cydelor.base.manager.VipManager
import com.cydelor.base.net.ServerRequestManager
import com.cydelor.base.other.ForYouTemplates
import com.cydelor.base.util.navigateWithTransition
import com.cydelor.bzmedia.utils.BZAssetsFileManager
import com.cydelor.codecsdk.util.GxMediaUtil
import com.cydelor.common.utils.ClickGuard
import com.cydelor.common.utils.DensityUtils
import com.cydelor.common.utils.FileUtils2
import app.json.JsonUtils
import com.cydelor.common.utils.Logger2
import com.cydelor.common.utils.PreferenceUtils
import com.cydelor.edit.R
import com.cydelor.base.view.LoadingDialog
import com.cydelor.edit.dialog.UnlockConfirmDialog
import com.cydelor.edit.music.bean.BeatAudioInfo
import analytics.Analytics
import ads.AdListener2
import ads.AdManager
import edit.binding.MusicPanelBinding
import immersion.ImmersionCallback
import player.PlayerEventListener
import player.PlayerHolder
import toast.ToastUtils
import java.io.File
import kotlin.math.abs

class CloudMusicListActivity : BaseEditActivity(), View.OnClickListener,
    MusicListViewPager.PlaybackListener, UnlockConfirmDialog.UnlockListener, ImmersionCallback {

    /**
     * Inflated in onCreate before initViews runs, so every listener and callback below can use it.
     */
    private lateinit var binding: MusicPanelBinding

    // templates loaded from the cache, followed by the for-you templates
    private val serverTemplates = mutableListOf<MusicCateBean>()

    /**
     * Source for both buildTabList and buildGroupMap; it is replaced as a whole by
     * loadCachedTemplates or fetchServerResources, never edited item by item.
     */
    private val templates = mutableListOf<MusicCateBean>()

    // selected template
    private var selectedCate: MusicCateBean? = null
    /**
     * Built in initViews so it can't be cancelled by the user; the ad listener dismisses it once
     * an ad shows or fails.
     */
    private var loadingDialog: LoadingDialog? = null

    /**
     * Created on the first startMusicPlayer call and reused for later tracks; stopped, released
     * and cleared in onDestroy.
     */
    private var musicPlayer: PlayerHolder? = null

    // preparing player state
    private var isPreparing = false

    // position and time of the last touch down on the tab layout
    private var touchDownX = 0f
    private var touchDownY = 0f
    private var touchDownTime = 0L


    // animation played on the second icon in onFavoriteAdded
    private var clickAnimation: ScaleAnimation? = null

    companion object {
        /**
         * Log tag shared by the Log and Logger2 calls in this activity.
         */
        private const val TAG = "YunMusicListActivity"

        // request code of the subscription page
        private const val REQUEST_CODE_SUBSCRIPTION = 0x101
    }

    /**
     * Every event goes to groupViewPager first, so the tab strip still scrolls and handles its own
     * taps. A short tap also steps tabs: it must move under 30 px on each axis and last under 300
     * ms. A tap within 74dp of the left edge selects the previous tab, and one within 74dp of the
     * right edge selects the next. For example, on a 1080 px screen at density 3, 74dp is 222 px,
     * so a tap at x=900 (above 858) selects the next tab.
     */
    @SuppressLint("ClickableViewAccessibility")
    private val touchListener = View.OnTouchListener { _, event ->
        binding.groupViewPager.dispatchTouchEvent(event)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchDownX = event.x
                touchDownY = event.y
                touchDownTime = event.downTime
            }

            MotionEvent.ACTION_UP -> {
                if (abs(event.x - touchDownX) < 30 && abs(event.y - touchDownY) < 30
                    && event.eventTime - touchDownTime < 300
                ) {
                    if (touchDownX < DensityUtils.dp2px(applicationContext, 74f)) {
                        binding.groupViewPager.selectPrevious()
                    } else if (touchDownX > DensityUtils.getScreenWidth(this@CloudMusicListActivity) - DensityUtils.dp2px(
                            applicationContext,
                            74f
                        )
                    ) {
                        binding.groupViewPager.selectNext()
                    }
                }
            }
        }
        // Consuming the event keeps the later MOVE and UP events coming to this listener, so
        // ACTION_UP can be compared with the stored down position.
        true
    }

    /**
     * Groups templates by defaultGroupName and skips entries with an empty name. The LinkedHashMap
     * keeps groups in order of first appearance and keeps each group's templates in list order;
     * for example [A:x, B:y, A:z] gives {A:[x,z], B:[y]}.
     */
    private fun buildGroupMap(): HashMap<String, MutableList<MusicCateBean>> {
        val groupMap = LinkedHashMap<String, MutableList<MusicCateBean>>()
        for (template in templates) {
            if (template != null && !TextUtils.isEmpty(template.defaultGroupName)) {
                if (!groupMap.containsKey(template.defaultGroupName!!)) {
                    val list = mutableListOf<MusicCateBean>()
                    list.add(template)
                    groupMap[template.defaultGroupName!!] = list
                } else {
                    groupMap[template.defaultGroupName!!]!!.add(template)
                }
            }
        }
        return groupMap
    }

    /**
     * Asks the server for music categories with the fixed argument 3 and the channel id. On error
     * it hides the loader and shows a network toast. A non-empty response replaces templates on
     * the main thread, marks the for-you entries and refreshes the pagers. It also saves the raw
     * body as JSON under the same preference key that loadCachedTemplates reads. A null or empty
     * response only hides the loader and leaves the current templates in place.
     */
    private fun fetchServerResources() {
        ServerRequestManager.instance.loadMusicCategories(
            applicationContext,
            3,
            KeyValueStore.getInstance().getChannelId(),
            { t -> // Error
                hideLoadingView()
                ToastUtils.showToast(applicationContext, R.string.common_network_error)
                Log.e(TAG, "enqueue music Templates failure: " + t.message)
            }, { response, body -> // Success
                if (null != response && response.isNotEmpty()) {
                    DensityUtils.runOnMainThread {
                        Log.d(TAG, "enqueue music Templates success: ${response.size}")

                        // For-you templates are built from the fresh response and placed after it,
                        // matching the order used when reading the cache.
                        val forYous = ForYouTemplates.buildForYou(response)
                        val allTemplates = mutableListOf<MusicCateBean>()
                        allTemplates.clear()
                        allTemplates.addAll(response)
                        allTemplates.addAll(forYous)
                        templates.clear()
                        templates.addAll(allTemplates)

                        // mark the for-you templates
                        ForYouTemplates.markForYou(templates, true)
                        refreshMusicList()

                        val context: Context = applicationContext
                        ForYouTemplates.saveCache(
                            context,
                            serverTemplates,
                            allTemplates
                        )

                        PreferenceUtils.put(
                            context, "sp_key_beat_yun_music_resource",
                            JsonUtils.toJson(body)
                        )
                    }
                }
                hideLoadingView()
            })
    }

    /**
     * Builds one tab per distinct group, using the first template of each group as that tab's
     * bean. A fixed favorites entry comes first under the key "Favorites", so a server group with
     * that exact name gets no tab of its own. With no templates, the list holds only the favorites
     * tab.
     */
    private fun buildTabList(): List<MusicCateBean> {
        val groupMap = LinkedHashMap<String, MusicCateBean>()
        // add favorite bean
        val favoriteBean = MusicCateBean()
        favoriteBean.id = "favorites"
        favoriteBean.defaultGroupName = "COLLECTION"
        favoriteBean.iconUrl = ""
        groupMap["Favorites"] = favoriteBean
        // add group list
        for (musicCate in templates) {
            if (musicCate != null && !TextUtils.isEmpty(musicCate.defaultGroupName)) {
                if (!groupMap.containsKey(musicCate.defaultGroupName!!)) {
                    groupMap[musicCate.defaultGroupName!!] = musicCate
                }
            }
        }
        return ArrayList(groupMap.values)
    }

    /**
     * Stops and hides the lottie used as the loading indicator; showLoadingView is its
     * counterpart.
     */
    private fun hideLoadingView() {
        binding.unlockLottie.cancelAnimation()
        binding.unlockLottie.visibility = View.GONE
    }

    /**
     * Rebuilds the lists from the JSON that fetchServerResources saved earlier. templates is
     * replaced only when the cached list plus its for-you entries is non-empty. When templates is
     * still empty, a network fetch starts and refreshes the pagers again once it succeeds. The
     * refresh at the end always runs, so the favorites tab appears even before any data arrives.
     */
    private fun loadCachedTemplates() {
        // Load cached server templates.
        val cacheJson: String = PreferenceUtils.get(
            applicationContext,
            "sp_key_beat_yun_music_resource",
            ""
        ) as String
        // The empty default means nothing has been cached yet, so parsing is skipped.
        if (!TextUtils.isEmpty(cacheJson)) {
            JsonUtils.fromJson(cacheJson, ResourceRepo.Body::class.java)?.apply {
                val response = list
                val forYous = ForYouTemplates.buildForYou(response)
                serverTemplates.clear()
                serverTemplates.addAll(response)
                serverTemplates.addAll(forYous)
                if (serverTemplates.isNotEmpty()) {
                    templates.clear()
                    templates.addAll(serverTemplates)
                }
            }
        }
        if (templates.isNotEmpty()) {
            ForYouTemplates.markForYou(templates, true)
        } else {
            fetchServerResources()
        }
        refreshMusicList()
    }

    /**
     * The group pager is attached to the list pager, and the list pager bound to it, before
     * listeners are set, so tab and page changes stay in step.
     */
    private fun initViews() {
        binding.layoutMusicHeaderTag.setOnTouchListener(touchListener)
        binding.groupViewPager.attachMusicListPager(binding.viewPager)
        binding.viewPager.bind(this, binding.groupViewPager)
        binding.viewPager.setListener(this)
        binding.subPurchaseDialog.setListener(this)
        val loadingDialog = LoadingDialog(this)
        loadingDialog.setCanceledOnTouchOutside(false)
        loadingDialog.setCancelable(false)
        this.loadingDialog = loadingDialog

        // initialize the tab icons
        binding.secondIcon.isSelected = true
        binding.secondIcon.setOnClickListener(this)
        binding.musicPanelTitle.isSelected = false
        binding.musicPanelTitle.setOnClickListener(this)
        val selectButton = findViewById<ImageView>(R.id.iv_back)
        selectButton.setOnClickListener(this)

        // initialize animation
        clickAnimation =
            ScaleAnimation(
                0f,
                1.3f,
                0f,
                1.3f,
                DensityUtils.dp2px(applicationContext, 26f).toFloat(),
                DensityUtils.dp2px(applicationContext, 12f).toFloat()
            )
        clickAnimation!!.duration = 300L
        clickAnimation!!.fillAfter = false
    }

    /**
     * Reads the track's duration from the media file on the calling thread, then returns name,
     * path and duration under the "audioInfo" extra with RESULT_OK and closes the activity.
     */
    private fun selectMusic(musicCategory: MusicCateBean) {
        val audioInfo = BeatAudioInfo().apply {
            name = musicCategory.fileName
            // The file path is rootPath joined by the platform separator to the name that
            // FileUtils2.getFileName derives from that same rootPath.
            path = ("${musicCategory.rootPath}${File.separator}" +
                    FileUtils2.getFileName(musicCategory.rootPath))
            duration = GxMediaUtil.getMediaInfo(path!!).getDuration()
            Logger2.info(TAG, "Selected music: $path , duration: $duration")
        }
        val intent = Intent()
        intent.putExtra("audioInfo", audioInfo)
        setResult(RESULT_OK, intent)
        finish()
    }

    // show the loading view
    private fun showLoadingView() {
        binding.unlockLottie.visibility = View.VISIBLE
        binding.unlockLottie.playAnimation()
    }

    /**
     * If the player is actually playing, it is stopped and the preparing guard is cleared.
     * Otherwise only the shared playing flag is reset.
     */
    private fun stopMusicOnUi() {
        if (musicPlayer?.isPlaying() == true) {
            stopMusicPlayer()
            isPreparing = false
        } else {
            MusicPlayState.setPlaying(false)
        }
    }

    /**
     * Pauses before stopping when playback is active. The shared flag is cleared even when no
     * player has been created yet.
     */
    private fun stopMusicPlayer() {
        Logger2.info(TAG, "Stop music player.")
        musicPlayer?.apply {
            if (isPlaying()) {
                pause()
            }
            stop()
        }
        MusicPlayState.setPlaying(false)
    }

    /**
     * Posted to the UI thread because it is also reached from network and cache-loading callbacks.
     */
    private fun refreshMusicList() {
        runOnUiThread { applyMusicList() }
    }

    private fun applyMusicList() {
        binding.groupViewPager.updateCategories(buildTabList())
        binding.viewPager.updateTemplates(buildGroupMap())
        hideLoadingView()
    }

    /**
     * Pager callback asking to preview a track; playback is started on the UI thread.
     */
    override fun play(musicPath: String?) {
        Logger2.info(TAG, "Play music: music = $musicPath, main ${DensityUtils.getProcessName()}")
        runOnUiThread { startMusicPlayer(musicPath) }
    }

    /**
     * Shows the loading lottie, then repeats the server request; the success or error callback
     * hides the lottie again.
     */
    override fun retry() {
        runOnUiThread { showLoadingView() }
        fetchServerResources()
    }

    /**
     * A null template is ignored. An unlocked track, or any track for a VIP user, is returned at
     * once through selectMusic.
     */
    override fun selectTemplate(template: MusicCateBean?) {
        template?.let {
            // A locked track waits behind the unlock dialog (reward ad or subscription) for
            // users who aren't VIP; onAdClosed or onActivityResult then delivers selectedCate.
            if (it.tipType == 1 && !VipManager.isVip(false)) {
                selectedCate = it
                // the dialog's "Watch an ad" shows reward scene 48 once it is loaded
                AdManager.load("48", null)
                binding.subPurchaseDialog.visibility = View.VISIBLE
                return
            }
            selectMusic(it)
        }
    }

    /**
     * Synchronized and guarded by isPreparing, so a second request is dropped until onPrepared,
     * onPlayerError, the catch block or onPause clears the flag. An empty path is ignored. If the
     * shared flag says something is playing, the reused player is stopped before it gets its new
     * source. The source path is passed through BZAssetsFileManager.getFinalPath, and playback
     * loops at full volume.
     */
    @Synchronized
    fun startMusicPlayer(musicPath: String?) {
        Logger2.info(TAG, "Start music player ${musicPath}.  $isPreparing")
        if (musicPath.isNullOrEmpty() || isPreparing) {
            return
        }
        val filePath = musicPath
        if (TextUtils.isEmpty(filePath)) {
            return
        }
        isPreparing = true
        try {
            if (null == musicPlayer) {
                musicPlayer = PlayerHolder(applicationContext)
            } else if (MusicPlayState.isPlaying()) {
                stopMusicPlayer()
            }

            val player = musicPlayer
            player?.run {
                setLooping(true)
                setPlayWhenReady(true)
                setSource(BZAssetsFileManager.getFinalPath(applicationContext, filePath))
                setVolume(1.0f)
                setEventListener(object : PlayerEventListener {
                    override fun onPlayerError(error: ExoPlaybackException) {
                        Log.d(TAG, "Player error occurred. ${error.message}")
                        isPreparing = false
                        MusicPlayState.setPlaying(false)
                    }

                    override fun onPrepared() {
                        isPreparing = false
                        Logger2.info(
                            TAG,
                            "Music $musicPath prepared! duration=${getDuration()}"
                        )
                    }
                })
                // The shared flag turns true as soon as the player is configured, before
                // onPrepared reports that the track is ready.
                MusicPlayState.setPlaying(true)
            }
        } catch (e: Exception) {
            Log.d(TAG, "Player error occurred. ${e.message}")
            e.printStackTrace()
            isPreparing = false
        }
    }

    /**
     * Pager callback to stop the preview; it logs the selected track, then stops on the UI thread.
     */
    override fun stop() {
        Logger2.info(
            TAG,
            "Stop music: music = ${MusicPlayState.getSelectedMusic()}, main ${DensityUtils.getProcessName()}"
        )
        runOnUiThread { stopMusicOnUi() }
    }

    /**
     * Plays the scale animation built in initViews on the second icon.
     */
    override fun onFavoriteAdded() {
        binding.secondIcon.startAnimation(clickAnimation)
    }

    /**
     * Handled by the base class's fullscreenImplyHideState.
     */
    override fun fullscreenDefaultShowState() {
        super.fullscreenImplyHideState()
    }

    /**
     * The unlock dialog's cancel path opens the subscription page for a result; onActivityResult
     * handles what comes back.
     */
    override fun onCancel() {
        val postCard = RouterHelper.getInstance().build("/other/subscribe")
            .withString("open_from", "cloud_music")
        postCard.navigateWithTransition(this, REQUEST_CODE_SUBSCRIPTION)
    }

    /**
     * Tab 0 highlights the second icon and any other tab highlights the title, the same pairing
     * that onClick sets.
     */
    override fun onTabSelected(tab: Int) {
        if (tab == 0) {
            binding.secondIcon.isSelected = true
            binding.musicPanelTitle.isSelected = false
        } else {
            binding.secondIcon.isSelected = false
            binding.musicPanelTitle.isSelected = true
        }
    }

    /**
     * Does nothing for VIP users. Otherwise it shows reward ad "48", which selectTemplate began
     * loading, or shows a network error toast if no ad is loaded yet.
     */
    override fun onConfirm() {
        if (VipManager.isVip(false)) {
            return
        }
        if (AdManager.hasAd("48")) {
            AdManager.show("48", mAdListener)
        } else {
            ToastUtils.showToast(this, R.string.common_network_error)
        }
    }

    /**
     * Only an OK result from the subscription page, with the user now VIP, delivers the parked
     * selectedCate. Any other result leaves the user on this screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger2.info(
            TAG,
            "onActivityResult requestCode = $requestCode, resultCode = $resultCode"
        )
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_SUBSCRIPTION) {
            if (VipManager.isVip(false)) {
                selectedCate?.let {
                    selectMusic(it)
                }
            }
        }
    }

    /**
     * Records whether a reward was earned and acts on it only when the ad closes, so closing early
     * returns nothing. The flag is reset after each close, so every ad starts unrewarded.
     * selectedCate is set in selectTemplate before the unlock dialog can show the ad.
     */
    private val mAdListener = object : AdListener2 {
        private var userEarnReward = false

        override fun onAdShow() {
            loadingDialog?.takeIf { dialog -> dialog.isShowing }?.dismiss()
            Analytics.flush()
        }

        override fun onAdFailed() {
            loadingDialog?.takeIf { dialog -> dialog.isShowing }?.dismiss()
        }

        override fun onAdRewarded() {
            userEarnReward = true
        }

        override fun onAdClosed() {
            if (userEarnReward) {
                selectMusic(selectedCate!!)
            }
            userEarnReward = false
        }
    }


    /**
     * ClickGuard throttles repeated presses, so a fast double back is ignored.
     */
    override fun onBackPressed() {
        if (!ClickGuard.isClickAllowed()) {
            return
        }
        super.onBackPressed()
    }

    /**
     * Repeated clicks are throttled by ClickGuard. The second icon moves both pagers to page 0 and
     * the title moves them to page 1, but only if the item isn't selected yet and the pager has
     * enough children. The back button closes the activity without setting a result.
     */
    override fun onClick(v: View) {
        if (!ClickGuard.isClickAllowed()) {
            return
        }
        val id = v.id
        if (id == R.id.second_icon) {
            if (!binding.secondIcon.isSelected) {
                binding.secondIcon.isSelected = true
                binding.musicPanelTitle.isSelected = false
                if (binding.groupViewPager.childCount > 0) {
                    binding.groupViewPager.currentItem = 0
                }
                if (binding.viewPager.childCount > 0) {
                    binding.viewPager.currentItem = 0
                }
            }
        } else if (id == R.id.title_text) {
            if (!binding.musicPanelTitle.isSelected) {
                binding.secondIcon.isSelected = false
                binding.musicPanelTitle.isSelected = true
                if (binding.groupViewPager.childCount > 1) {
                    binding.groupViewPager.currentItem = 1
                }
                if (binding.viewPager.childCount > 1) {
                    binding.viewPager.currentItem = 1
                }
            }
        } else if (id == R.id.iv_back) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = MusicPanelBinding.inflate(layoutInflater)
        setContentView(binding.root)
        initViews()
        // Cache loading is posted through runOnMainThread rather than run inline during onCreate.
        DensityUtils.runOnMainThread { loadCachedTemplates() }
    }

    /**
     * Stops and releases the player, clears both pagers and resets the shared MusicPlayState.
     */
    override fun onDestroy() {
        super.onDestroy()
        mHandler?.removeCallbacksAndMessages(null)
        mHandler = null
        musicPlayer?.run {
            stop()
            release()
        }
        musicPlayer = null
        binding.groupViewPager.clearCategories()
        binding.viewPager.release()
        MusicPlayState.reset()
    }

    /**
     * Stops playback when the screen leaves the foreground and clears isPreparing, so the next
     * play request isn't blocked by an unfinished prepare.
     */
    override fun onPause() {
        super.onPause()
        stopMusicPlayer()
        isPreparing = false
        binding.viewPager.notifyCurrentAdapter()
    }

    /**
     * Refreshes the visible page's adapter and records the "main_show" analytics event.
     */
    override fun onResume() {
        super.onResume()
        binding.viewPager.refreshCurrentAdapter()
        Analytics.track("main_show")
    }

    override fun onStop() {
        super.onStop()
        // Resets the list pager whenever the activity is no longer visible.
        binding.viewPager.onReset()
    }

    /**
     * Route string this page reports to the base activity.
     */
    override fun getPageRoute(): String {
        return "/edit/combinecloudmusic"
    }

}
