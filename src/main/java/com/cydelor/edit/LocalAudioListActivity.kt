/*
 * Lists local audio files loaded through the music component, previews a selected item with the
 * audio player, and returns the chosen IAudioInfo to the caller with RESULT_OK. onCreate inflates
 * the layout, gets the component and player, sets up the views and starts a query. The import
 * button starts later queries. Results arrive through the IMusicLoadCallback registered in
 * queryLocalMusic. The first result fills the list with no progress UI, while later ones play a
 * progress animation, report how many files were added and then fade out. The importing flag
 * blocks repeated imports until that sequence ends.
 */
package com.cydelor.edit

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.recyclerview.widget.LinearLayoutManager
import audio.select.AudioListAdapter
import category.CategoryUtils
import com.cydelor.base.BaseEditActivity
import com.cydelor.common.utils.StoragePermissionHelper
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.component.music.IAudioInfo
import com.calnonex.component.base.component.music.IAudioPlayer
import com.calnonex.component.base.component.music.IMusicComponent
import com.calnonex.component.base.component.music.IMusicLoadCallback
import edit.binding.RecyclerProgressBinding
import immersion.ImmersionCallback

/**
 * 本地音频导入页
 */
class LocalAudioListActivity : BaseEditActivity(), AudioListAdapter.SelectionListener, ImmersionCallback {

    //是否正在导入
    private var importing = false
    private lateinit var binding: RecyclerProgressBinding
    private var musicComponent: IMusicComponent? = null
    private var audioPlayer: IAudioPlayer? = null
    private var adapter: AudioListAdapter? = null
    /**
     * Stays true until the first onLoadFinish; while true, progress views stay hidden and results
     * go straight into the adapter without animation.
     */
    private var firstLoad = true
    /**
     * Returned by onActionClick; it is cleared on deselection or when a later load changes the
     * item count.
     */
    private var selectedAudio: IAudioInfo? = null

    override fun fullscreenDefaultShowState() {
        fullscreenImplyHideState()
    }

    override fun getPagePath(): String = "/edit/combinelocalmusic"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = RecyclerProgressBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The component may be null; every use goes through a safe call, so without it no query
        // runs and no preview plays.
        musicComponent = ComponentFactory.instance.musicComponent
        audioPlayer = musicComponent?.getAudioPlayer()
        initViews()
        queryLocalMusic()
    }

    override fun onDestroy() {
        // Releases the player and clears the load callback registered in queryLocalMusic, since
        // that callback touches this activity's views.
        audioPlayer?.onDestroy()
        audioPlayer = null
        musicComponent?.setMusicLoadCallback(null)
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only request code 10 is handled; when the first permission is granted, the query reruns
        // with the callback already set by queryLocalMusic.
        if (requestCode == 10) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) { //权限请求成功
                musicComponent?.queryMusicList(this)
            }
        }
    }

    private fun initViews() {
        val statusBarHeight = getStatusBarHeightNotch()
        val cachedStatusBarHeight = CategoryUtils.cachedStatusBarHeight
        // The divider is resized only when no height is cached or the cache differs; for example,
        // a cached 24 against a current 24 leaves the layout untouched.
        if(cachedStatusBarHeight == null || statusBarHeight != cachedStatusBarHeight) {
            binding.dividerView.layoutParams.height = getStatusBarHeightNotch()
        }

        binding.loadingView.setSecondProgressColor(resources.getColor(ColorRes.progressSecondary))
        binding.listView.layoutManager = LinearLayoutManager(this)
        adapter = AudioListAdapter(this).also {
            binding.listView.adapter = it
            it.setListener(this)
        }
        // The import and back buttons are looked up by id rather than through the binding.
        findViewById<View>(EditResourceIds.importButton).setOnClickListener {
            onImportClicked(it)
        }
        findViewById<View>(EditResourceIds.backButton).setOnClickListener {
            onBackClicked(it)
        }
    }


    private fun onImportClicked(view: View) {
        // A second tap is ignored while an import runs; importing is reset only at the end of
        // onLoadFinish handling.
        if (importing) {
            return
        }
        importing = true
        queryLocalMusic()
    }

    private fun onBackClicked(view: View) {
        onBackPressed()
    }

    /**
     * 查询列表
     */
    private fun queryLocalMusic() {
        //设置下Music的读取状态
        musicComponent?.setMusicLoadCallback(object : IMusicLoadCallback {
            // Hides the import button for the duration of the load; on later loads it also shows
            // the text and bar at full alpha, undoing a previous fade.
            override fun onLoadProgressChange(progress: Float) {
                findViewById<View>(EditResourceIds.importButton).visibility = View.GONE

                binding.actionText.run {
                    visibility = if (firstLoad) View.GONE else View.VISIBLE
                    alpha = 1f
                    setText(StringRes2.musicLoadingTip)
                }

                binding.loadingView.run {
                    visibility = if (firstLoad) View.GONE else View.VISIBLE
                    // The bar never shows less than 0.1: a reported 0.03 displays as 0.1, while
                    // 0.5 stays 0.5.
                    setProgress(0.1f.coerceAtLeast(progress))
                    alpha = 1f
                }
            }

            override fun onLoadFinish(result: List<IAudioInfo>) {
                val size = result.size
                // The change against what the list shows now: 12 results over 10 rows gives 2, and
                // 8 results gives -2.
                val diff = size - adapter!!.itemCount
                // On the first load, the data is set directly and the button returns at once.
                if (firstLoad) {
                    firstLoad = false
                    findViewById<View>(EditResourceIds.emptyView).visibility =
                        if (size == 0) View.VISIBLE else View.GONE
                    adapter!!.setData(result.toMutableList())
                    findViewById<View>(EditResourceIds.importButton).visibility =
                        View.VISIBLE
                    importing = false
                } else {
                    // The message counts new files, with a negative diff clamped to 0, so 8
                    // results over 10 rows reports 0.
                    val tip = String.format(
                        resources.configuration.locale,
                        resources.getString(StringRes2.musicLocalNewFileCount),
                        diff.coerceAtLeast(0)
                    )

                    // Runs the bar from 0.1 to 1 over 2000 ms; on the final frame it shows the
                    // message and replaces the data only when the count changed, dropping the
                    // selection and stopping the preview along with the old list.
                    val animatorTip = ValueAnimator.ofFloat(0.1f, 1f).setDuration(2000).apply {
                        interpolator = AccelerateDecelerateInterpolator()
                        addUpdateListener {
                            val progress = it.animatedValue as Float
                            binding.loadingView.setProgress(progress)
                            if (progress >= 1f) {
                                binding.actionText.setText(tip)
                                findViewById<View>(EditResourceIds.emptyView).visibility =
                                    if (size == 0) View.VISIBLE else View.GONE
                                if (diff != 0) {
                                    adapter?.setData(result.toMutableList())
                                    selectedAudio = null
                                    audioPlayer?.onDestroy()
                                }
                            }
                        }
                    }

                    // Fades the text and bar over 1500 ms; at alpha 0 they are hidden, the import
                    // button returns and importing is released.
                    val animatorFade = ValueAnimator.ofFloat(1f, 0f).setDuration(1500).apply {
                        addUpdateListener {
                            val alpha = it.animatedValue as Float
                            binding.actionText.alpha = alpha
                            binding.loadingView.alpha = alpha
                            if (alpha <= 0) {
                                binding.actionText.visibility = View.GONE
                                binding.loadingView.visibility = View.GONE
                                findViewById<View>(EditResourceIds.importButton).visibility =
                                    View.VISIBLE
                                importing = false
                            }
                        }
                    }

                    // Played in sequence, so the fade begins only after the message appears, about
                    // 3500 ms in all.
                    val animatorSet = AnimatorSet().apply {
                        playSequentially(animatorTip, animatorFade)
                    }
                    animatorSet.start()
                }
            }
        })

        // Without permission nothing is queried here; onRequestPermissionsResult reruns the query
        // after a grant.
        if (StoragePermissionHelper.hasPermission(this)) {
            musicComponent?.queryMusicList(this)
        }
    }

    override fun onActionClick() {
        // The action does nothing until an item is selected.
        if (selectedAudio == null) {
            return
        }
        val data = Intent().apply {
            putExtra("audioInfo", selectedAudio)
        }
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    override fun onAudioSelected(audio: IAudioInfo?, selected: Boolean) {
        // Selecting stores the item and plays its path, using an empty string when the path is
        // null; deselecting clears it and releases the player.
        if (selected) {
            selectedAudio = audio
            audioPlayer?.play(applicationContext, audio?.path.orEmpty())
        } else {
            selectedAudio = null
            audioPlayer?.onDestroy()
        }
    }

    /**
     * The player is paused before super.onPause and resumed before super.onResume.
     */
    override fun onPause() {
        audioPlayer?.onPause()
        super.onPause()
    }

    override fun onResume() {
        audioPlayer?.onResume()
        super.onResume()
    }
}
