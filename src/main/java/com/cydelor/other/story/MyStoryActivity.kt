/*
 * Shows the user's saved stories in a two-column staggered grid, built from story folders under
 * the app's files directory and from a list kept in preferences. onCreate wires the views and
 * adapter, and every onResume reloads all stories on the IO dispatcher before replacing
 * storyConfigs, handing it to the adapter and toggling the empty tip, add button and delete button
 * on the main thread. The delete button switches the adapter's edit mode, and the adapter's delete
 * callback removes the entry at the given position and applies the same visibility toggle. Leaving
 * goes through the back button, which may show an interstitial ad first.
 */
package com.cydelor.other.story

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import ads.AdListener2
import ads.AdManager
import com.cydelor.base.BaseEditActivity
import com.cydelor.base.FullscreenHelper
import com.cydelor.base.RouterHelper
import com.cydelor.base.bean.MvClt
import com.cydelor.base.bean.StoryConfig
import com.cydelor.base.manager.AppState
import com.cydelor.base.manager.VipManager
import com.cydelor.base.other.BitmapCompressTool
import com.cydelor.base.util.navigationOptional
import com.cydelor.base.view.AlphaImageView
import com.cydelor.common.utils.FileUtils2
import com.cydelor.common.utils.PreferenceUtils
import com.cydelor.common.utils.StoragePermissionHelper
import app.json.JsonUtils
import immersion.ImmersionCallback
import resources.R
import category.CategoryUtils
import analytics.Analytics
import toast.ToastUtils

import java.io.File
import java.util.ArrayList
import java.util.Arrays

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MyStoryActivity : BaseEditActivity(), ImmersionCallback {

    private lateinit var myStoriesRecycler: RecyclerView
    private lateinit var aivBackButton: ImageView
    private lateinit var deleteButton: AlphaImageView
    private lateinit var addStoryButton: ImageView
    private var emptyView: TextView? = null
    /**
     * Mirrors the edit state pushed to the adapter; it only becomes true while storyConfigs has
     * entries.
     */
    private var isEditMode = false

    private val myStoryAdapter by lazy { MyStoryAdapter(this) }
    /**
     * The delete callback removes from this list by the position the adapter reports, so that
     * position must follow this list's order.
     */
    private val storyConfigs = ArrayList<StoryConfig>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_story)
        initViews()

        // initViews has already run, so addStoryButton and aivBackButton are set before the delete
        // callback or onBackPressed can use them.
        deleteButton = findViewById(R.id.aiv_delete)
        deleteButton.setOnClickListener { onDeleteClicked(it) }
        myStoriesRecycler = findViewById(R.id.rv_my_stories)
        emptyView = findViewById(R.id.tv_empty_tip)
        myStoriesRecycler.setHasFixedSize(true)
        // Two spans with orientation 1, which is StaggeredGridLayoutManager.VERTICAL.
        myStoriesRecycler.layoutManager = StaggeredGridLayoutManager(2, 1)
        // For example, with one story left, removing index 0 leaves size 0, so the empty tip and
        // add button show and the delete button hides.
        myStoryAdapter.setOnItemDeleteListener {
            storyConfigs.removeAt(it)
            if (storyConfigs.size > 0) {
                emptyView!!.visibility = View.GONE
                addStoryButton.visibility = View.GONE
                deleteButton.visibility = View.VISIBLE
            } else {
                emptyView!!.visibility = View.VISIBLE
                addStoryButton.visibility = View.VISIBLE
                deleteButton.visibility = View.GONE
            }
        }
        myStoriesRecycler.adapter = myStoryAdapter
        // The adapter calls this and gets false when storage permission is missing.
        myStoryAdapter.setPermissionChecker { checkStoragePermission() }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Runs only when both flags are set; clearing pendingSync keeps it from firing again on a
        // later resume.
        if (AppState.templateReady && AppState.pendingSync) {
            AppState.lastIndex = 1
            AppState.pendingSync = false
            finish()
        }
        if (FullscreenHelper.isDeepStatus()) {
            Analytics.tracker.trackPage("myVideo_onresume")
        }
        // The stories are read off the main thread into a list of their own; storyConfigs, the
        // adapter and visibility are updated on the main thread only after loading finishes.
        lifecycleScope.launch {
            val loaded = async(Dispatchers.IO) {
                loadMyStories()
            }.await()
            withContext(Dispatchers.Main) {
                // Clearing before addAll keeps repeated resumes from stacking duplicate entries.
                storyConfigs.clear()
                storyConfigs.addAll(loaded)
                myStoryAdapter.setData(storyConfigs)
                if (storyConfigs.size > 0) {
                    emptyView!!.visibility = View.GONE
                    addStoryButton.visibility = View.GONE
                    deleteButton.visibility = View.VISIBLE
                } else {
                    emptyView!!.visibility = View.VISIBLE
                    addStoryButton.visibility = View.VISIBLE
                    deleteButton.visibility = View.GONE
                }
            }
        }
    }

    override fun onBackPressed() {
        // Back presses reuse the back button's handler so the VIP and ad checks also apply to
        // them.
        aivBackButton.callOnClick()
    }

    override fun fullscreenDefaultShowState() {
        if (FullscreenHelper.isImmersive() || FullscreenHelper.isLowProfile()) {
            fullscreenImplyShowStateWithDeepStatus()
        } else {
            super.fullscreenDefaultShowState()
        }
    }

    override fun getRouterPath(): String {
        return "/other/mystory"
    }

    private fun initViews() {
        // Adaptive status bar
        val top = findViewById<View>(R.id.view_status_bar)
        val statusBarHeight = statusBarHeightNotch
        // The bar height is set when no cached height exists or the notch-aware height differs
        // from it.
        if (CategoryUtils.statusBarHeight == null || statusBarHeight != CategoryUtils.statusBarHeight) {
            val lp = top.layoutParams
            lp.height = statusBarHeightNotch
        }

        aivBackButton = findViewById(R.id.aiv_back)
        aivBackButton.setOnClickListener { onBackClicked(it) }

        addStoryButton = findViewById(R.id.iv_add_story)
        addStoryButton.setOnClickListener { onAddStoryClicked(it) }
    }

    private fun onBackClicked(view: View) {
        // VIP users leave at once. Others get ad "56" when it is loaded, and navListener finishes
        // the activity. Otherwise a load for it is started and the activity finishes now.
        if (VipManager.isVip(false)) {
            finish()
            return
        }
        if (AdManager.isLoaded("56")) {
            AdManager.showAd("56", navListener)
        } else {
            AdManager.loadAd("56", null)
            finish()
        }
    }

    private fun onAddStoryClicked(view: View) {
        Analytics.tracker.logEvent("my_story_click", "type", "create")
        RouterHelper.getInstance().build("/home/main")
                .navigationOptional(this, true)
    }

    private fun onDeleteClicked(view: View) {
        if (!isEditMode) {
            enterEditMode()
        } else {
            exitEditMode()
        }
    }

    private fun enterEditMode() {
        // Entering edit mode is refused on an empty list, while leaving it always works.
        if (storyConfigs.isEmpty()) {
            return
        }
        isEditMode = true
        myStoryAdapter.setEditMode(true)
    }

    private fun exitEditMode() {
        isEditMode = false
        myStoryAdapter.setEditMode(false)
    }

    /**
     * Closing and failure both call finish, so once the ad is shown, back always ends up leaving
     * the screen.
     */
    private var navListener: AdListener2 = object : AdListener2 {
        override fun onAdLoaded() {}

        override fun onAdClosed() {
            finish()
        }

        override fun onAdFailed() {
            finish()
        }

        override fun onAdShown() {
            Analytics.tracker.track()
        }
    }

    /**
     * Runs on the IO dispatcher, so it fills and returns a new list and leaves storyConfigs, which
     * the main thread reads, alone.
     */
    private fun loadMyStories(): List<StoryConfig> {
        val loaded = ArrayList<StoryConfig>()
        // Folder paths arrive newest first, and that order carries into the grid.
        val dirs: List<String> = listStoryDirs(applicationContext.filesDir.absolutePath + File.separator + "my_story")
        for (i in dirs.indices) {
            var config: StoryConfig? = readStoryConfig(dirs[i] + File.separator + "story_config.json")
            // With no usable story_config.json, a config is built from fixed file names inside the
            // folder. A 720x1280 thumbnail gives videoRatio 720f / 1280 = 0.5625.
            if (config == null) {
                config = StoryConfig()
                config.rootPath = dirs[i]
                config.jsonPath = config.rootPath + File.separator + "my_story.json"
                config.thumbPath = config.rootPath + File.separator + "template_thumb.jpg"
                val bounds = BitmapCompressTool.getImageBounds(config.thumbPath!!)
                config.videoRatio = bounds.width().toFloat() / bounds.height()
            }
            // A folder is kept only if its json file exists; otherwise the whole folder is deleted
            // from disk.
            if (File(config.jsonPath!!).exists()) {
                loaded.add(config)
            } else {
                FileUtils2.deleteFile(File(dirs[i]))
            }
        }
        // Stories kept in preferences; entries whose video is gone are dropped
        PreferenceUtils.getList(this, MvClt::class.java, "sp_face_ai_mystory_list") { cache: MutableList<MvClt> ->
            val cacheClean = ArrayList<MvClt>()
            // Each cached entry becomes a StoryConfig that carries the entry as extra and its
            // ratio as text. Entries whose video path is gone have their thumbnail and video
            // deleted and are queued in cacheClean.
            cache.forEach {
                val config = StoryConfig()
                config.category = it.category
                config.rootPath = it.path
                config.thumbPath = it.thumb
                val bounds = BitmapCompressTool.getImageBounds(it.thumb)
                config.videoRatio = bounds.width().toFloat() / bounds.height()
                if (File(it.path).exists()) {
                    it.ratio = config.videoRatio.toString()
                    config.extra = it
                    loaded.add(config)
                } else {
                    cacheClean.add(it)
                    FileUtils2.deleteFile(File(it.thumb))
                    FileUtils2.deleteFile(File(it.path))
                }
            }
            // Removal happens after forEach, since removing while iterating a standard list throws
            // ConcurrentModificationException.
            for (item in cacheClean) {
                cache.remove(item)
            }
        }
        // Folder stories come first, followed by the ones from preferences.
        return loaded
    }

    private fun listStoryDirs(fileAbsolutePath: String): List<String> {
        val dirFile = File(fileAbsolutePath)
        // listFiles returns null for a missing directory or an I/O error, which becomes an empty
        // list here.
        val files = dirFile.listFiles() ?: return ArrayList()
        // Newest first
        Arrays.sort(files) { o1: File, o2: File ->
            val diff = o2.lastModified() - o1.lastModified()
            // Signs are compared instead of casting the Long diff to Int, which could overflow. If
            // o2 is newer, diff > 0 gives 1, so o1 sorts after o2.
            if (diff > 0L) 1 else if (diff == 0L) 0 else -1
        }
        val list = ArrayList<String>()
        for (i in files.indices) {
            // Plain files at this level are skipped; only directories count as stories.
            if (files[i].isDirectory) {
                list.add(files[i].absolutePath)
            }
        }
        return list
    }

    /**
     * Returns null when the file is missing or its text is null or empty.
     */
    private fun readStoryConfig(configPath: String): StoryConfig? {
        var config: StoryConfig? = null
        if (File(configPath).exists()) {
            val data = FileUtils2.readText(this, configPath)
            if (!data.isNullOrEmpty()) {
                config = JsonUtils.fromJson(data, StoryConfig::class.java)
            }
        }
        return config
    }

    private fun checkStoragePermission(): Boolean {
        // Without permission this returns false and only shows a toast when the rationale should
        // be shown. It never requests the permission itself.
        return if (!StoragePermissionHelper.hasPermission(this)) {
            if (StoragePermissionHelper.shouldShowRationale(this)) {
                ToastUtils.showToast(this, getString(R.string.storage_permission_tip))
            }
            false
        } else {
            true
        }
    }
}
