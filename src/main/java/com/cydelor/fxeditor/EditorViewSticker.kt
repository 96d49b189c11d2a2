/*
 * Runs the sticker step of the photo editor, previewing stickers, group scenes, makeups and
 * filters over the current edit bitmap and writing the result back when confirmed. The init block
 * calls initPanel, which builds the views, wires the menu to a StickerRepository, creates the
 * EditorStickerView preview and binds the pop and compare buttons. Repository results come back
 * through SceneCallback objects, which forward each event to the sticker menu looked up by id.
 * Menu selections go through applyStickerInternal, which records stickerPath and the
 * StickerManager current sticker that the compare button and strength slider later reuse.
 * Confirming renders the preview into a new bitmap, hands it to photoEditor and then calls
 * handleConfirm.
 */
package com.cydelor.fxeditor

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.RelativeLayout
import com.cydelor.advanceditor.editbase.AppConfig
import com.cydelor.advanceditor.editbase.EditorHost
import com.cydelor.advanceditor.editbase.filter.FilterManager
import com.cydelor.advanceditor.photoedit.view.PhotoEditorViewBase
import com.cydelor.fxeditor.sticker.StickerMenu
import com.cydelor.fxeditor.sticker.StickerSelectionManager
import com.cydelor.fxeditor.view.DialogUtils
import com.cydelor.fxeditor.view.EditorStickerMenu
import com.cydelor.mediabridgelib.detect.PrecisionType
import com.cydelor.render.callback.FrameSizeCallback
import com.cydelor.render.callback.RenderCallback
import com.cydelor.store.sticker.server.response.Scene
import com.cydelor.store.sticker.server.response.Sticker
import java.util.ArrayList

/**
 * @ Description   贴纸
 */
@SuppressLint("ViewConstructor")
class EditorViewSticker private constructor(context: Context, editorHost: EditorHost?) :
    PhotoEditorViewBase(context, editorHost, 3) {

    /**
     * The constructor is private, so create is the only way to build this panel.
     */
    companion object {
        fun create(context: Context, editorHost: EditorHost?): EditorViewSticker {
            return EditorViewSticker(context, editorHost)
        }
    }

    /**
     * Current sticker path. "sticker/-1000.bundle" marks the no-sticker state:
     * applyStickerInternal falls back to it for a null or empty path, and a match clears the
     * preview and shows the empty image.
     */
    private var stickerPath = "sticker/-1000.bundle"
    /**
     * Set when prepareEdit starts a render and cleared in its callback, so a second confirm tap
     * during a render is ignored.
     */
    private var rendering = false

    /**
     * Assigned in initStickerView during init. Any access before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var stickerView: EditorStickerView

    /**
     * Assigned only when hasEditResult() is true at init, so reading it otherwise throws.
     */
    private lateinit var originBitmap: Bitmap
    /**
     * Assigned in initMenu. loadScenes and selectSceneInternal both depend on it.
     */
    private lateinit var repository: StickerRepository

    init {
        initPanel()
    }

    /**
     * Inflates the main sticker layout directly into this view, so its views can be found by id on
     * this.
     */
    override fun inflateLayout() {
        inflate(context, R.layout.adedit_photo_edit_view_sticker, this)
    }

    /**
     * The bottom margin equals the bottom bar height so the displayed image is not covered by the
     * bar.
     */
    override fun adjustLayout() {
        bottomPanel.layoutParams.height =
            context.resources.getDimensionPixelOffset(R.dimen.dp_324)
        (displayView.layoutParams as RelativeLayout.LayoutParams).bottomMargin =
            AppConfig.getInstance().bottomBarHeight
    }

    /**
     * Adds the preview at child index 0 and a tap overlay at index 1, both with the bottom-bar
     * margin, so every inflated child stays drawn above them.
     */
    private fun initStickerView() {
        stickerView = EditorStickerView(context)
        val params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        params.bottomMargin = AppConfig.getInstance().bottomBarHeight
        addView(stickerView, 0, params)
        stickerView.setDebugMode(true)
        // View.post moves the visibility change onto the UI thread whatever thread reports the
        // frame size. Once the preview has a frame, displayView is hidden and the preview is shown
        // in its place.
        stickerView.setFrameSizeCallback(object : FrameSizeCallback {
            override fun onFrameSizeChanged(width: Int, height: Int) {
                post(object : Runnable {
                    override fun run() {
                        displayView.visibility = GONE
                    }

                })
            }
        })

        // Transparent overlay: tapping outside the menu hides it
        val touchView = View(context)
        val touchParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        touchParams.bottomMargin = AppConfig.getInstance().bottomBarHeight
        // Index 1 keeps the overlay above the preview but below the inflated children, so it only
        // receives taps that the menu and buttons do not take.
        addView(touchView, 1, touchParams)
        touchView.setOnClickListener { hideMenu() }
        // Posted so it runs after the view is attached. It starts the preview with an empty
        // sticker, sets the selection index to -1 and puts the menu in its empty-sticker state.
        stickerView.post(object : Runnable {
            override fun run() {
                stickerView.setSticker("")
                StickerSelectionManager.getInstance().selectedIndex = -1
                val stickerMenu =
                    findViewById<View>(R.id.stickerMenu) as EditorStickerMenu?
                if (stickerMenu != null) {
                    stickerMenu.setEmptyStick(true)
                }
            }
        })
    }

    /**
     * Reverses showMenu. If the menu is visible it slides down by dp_222 over 200 ms. If the pop
     * button is hidden it slides back up into place.
     */
    private fun hideMenu() {
        if (findViewById<EditorStickerMenu>(R.id.stickerMenu).visibility == VISIBLE) {
            findViewById<EditorStickerMenu>(R.id.stickerMenu).clearAnimation()
            // The arguments are fromX, toX, fromY, toY. Y goes from 0 to dp_222, moving the menu
            // down out of view.
            val exitTranslate = TranslateAnimation(
                Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE,
                context.resources
                    .getDimensionPixelOffset(R.dimen.dp_222).toFloat()
            )
            exitTranslate.duration = 200
            exitTranslate.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                // GONE is set only at the end, so the menu stays visible while it slides out.
                override fun onAnimationEnd(animation: Animation) {
                    val stickerMenu =
                        findViewById<View>(R.id.stickerMenu) as EditorStickerMenu?
                    stickerMenu?.visibility = GONE
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })
            findViewById<EditorStickerMenu>(R.id.stickerMenu).startAnimation(exitTranslate)
        }
        if (findViewById<ImageView>(R.id.stickerPopBtn).visibility == GONE) {
            findViewById<ImageView>(R.id.stickerPopBtn).clearAnimation()
            // Y goes from dp_72 to 0, so the button rises into its resting place.
            val exitTranslate = TranslateAnimation(
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, context.resources
                    .getDimensionPixelOffset(R.dimen.dp_72).toFloat(),
                Animation.ABSOLUTE, 0f
            )
            exitTranslate.duration = 200L
            exitTranslate.setAnimationListener(object : Animation.AnimationListener {
                // The button becomes VISIBLE at the start so it can be seen during the slide.
                override fun onAnimationStart(animation: Animation) {
                    val stickerPopBtn =
                        findViewById<View>(R.id.stickerPopBtn) as ImageView?
                    stickerPopBtn?.visibility = VISIBLE
                }

                override fun onAnimationEnd(animation: Animation) {}
                override fun onAnimationRepeat(animation: Animation) {}
            })
            findViewById<ImageView>(R.id.stickerPopBtn).startAnimation(exitTranslate)
        }
    }

    /**
     * Creates the repository, whose loader marks the menu ready and passes it the local stickers.
     * It then routes each menu event to the methods of this class.
     */
    private fun initMenu() {
        repository = StickerRepository(
            context,
            object : StickerRepository.Loader {
                override fun init() {
                    val stickerMenu =
                        findViewById<View>(R.id.stickerMenu) as EditorStickerMenu
                    stickerMenu.ready = true
                }

                override fun onStickersLoaded(localStickers: List<Sticker>?) {
                    val stickerMenu =
                        findViewById<View>(R.id.stickerMenu) as EditorStickerMenu
                    stickerMenu.setAllStickers(localStickers)
                }

            })
        val stickerMenu = findViewById<View>(R.id.stickerMenu) as EditorStickerMenu
        stickerMenu.onMenuShown(true)
        stickerMenu.setMenuListener(object : StickerMenu.MenuListener {
            override fun onStickerDownloaded() {}
            override fun onManageViewToggled(show: Boolean) {}
            override fun onSceneSelected(scene: Scene?, animate: Boolean) {
                selectSceneInternal(scene, animate)
            }

            override fun onScenesLoaded(animate: Boolean) {
                loadScenes(animate)
            }

            // The action code and count are ignored. Every sticker action opens the confirm
            // dialog.
            override fun onStickerAction(action: Int, count: Int) {
                showExitDialog()
            }

            override fun onStickerStrengthChanged(strength: Int) {
                applyStrength(strength)
            }

            // The type argument is dropped. Only the sticker, path and the two flags reach
            // applyStickerInternal.
            override fun applySticker(sticker: Sticker?, stickerPath: String?, type: Int, resetMakeup: Boolean, showFilter: Boolean) {
                applyStickerInternal(sticker, stickerPath, resetMakeup, showFilter)
            }

            override fun setBgmVolume(volume: Float) {
                stickerView.setBgmVolume(volume)
            }
        })
        stickerMenu.updateEmptyScenes()
    }

    /**
     * Seeds the callback with a fixed HOT scene. updateScenes clears that list once a non-empty
     * remote list arrives, so the seed is never sent to the menu.
     */
    private fun loadScenes(animate: Boolean) {
        val sceneList: MutableList<Scene> = ArrayList<Scene>()
        val hotScene =
            Scene(150, "HOT", "local_scene_icon", 1)
        sceneList.add(hotScene)
        repository.loadScenes(SceneCallback(sceneList), animate)
    }

    /**
     * A null scene is ignored. Scene id -1 is the "MY" scene added in updateScenes and goes
     * straight to the menu without touching the repository. Fake scenes, or any animated request,
     * load local scene stickers. All other scenes use loadSceneStickers.
     */
    private fun selectSceneInternal(scene: Scene?, animate: Boolean) {
        if (scene == null) {
            return
        }
        if (scene.sceneId == -1) {
            val stickerMenu =
                findViewById<View>(R.id.stickerMenu) as EditorStickerMenu?
            stickerMenu?.onSceneChanged(scene)
            return
        }
        if (scene.isFakeSticker || animate) {
            repository.loadLocalSceneStickers(SceneCallback(null), scene)
        } else {
            repository.loadSceneStickers(SceneCallback(null), scene)
        }
    }

    /**
     * Recomputes the whole preview from one selection. It sets stickerPath, optionally applies the
     * sticker's filter and makeups, and then either clears everything or loads the sticker or
     * group scene. For example, a null path with a null sticker stores the default path, so the
     * preview is cleared and the empty image is shown.
     */
    private fun applyStickerInternal(sticker: Sticker?, stickerPath: String?, resetMakeup: Boolean, showFilter: Boolean) {
        this.stickerPath = if (!stickerPath.isNullOrEmpty()) {
            stickerPath
        } else {
            "sticker/-1000.bundle"
        }
        var usingMakeup = false
        // StickerManager is updated only in this branch, so the compare button can later reapply
        // the last real sticker.
        if (!Sticker.isEmpty(stickerPath) && sticker != null) {
            val selector = StickerManager.getInstance()
            selector.setCurrentSticker(sticker)
            if (sticker.isMakeupSticker) {
                val filterName = sticker.innerFilterName
                if (showFilter && !TextUtils.isEmpty(filterName)) {
                    val filters = FilterManager.getFilters()
                    if (filters != null) {
                        // The loop does not break, so every filter whose englishName matches is
                        // applied in turn at the sticker's strength.
                        for (filter in filters) {
                            if (filter.englishName == filterName) {
                                stickerView.setFilter(filter, sticker.strength)
                            }
                        }
                    }
                }
            }
            val innerMakeups = sticker.innerMakeups
            if (innerMakeups != null && innerMakeups.size > 0) {
                val makeups = MakeupManager.getInstance().toMakeupList(innerMakeups)
                stickerView.setMakeup(makeups)
                stickerView.setTrackPrecisionType(PrecisionType.MIDDLE)
                // The seekbar takes the stored strength as a percent. For example, 0.65 becomes
                // 65, and 0.655 is truncated to 65.
                findViewById<EditorStickerMenu>(R.id.stickerMenu).setStickerSeekbar(
                    (sticker.strength * 100).toInt()
                )
                usingMakeup = true
            }
            // Stickers without makeups use NORMAL tracking, so a MIDDLE setting from an earlier
            // makeup sticker does not carry over.
            if (!usingMakeup) {
                stickerView.setTrackPrecisionType(PrecisionType.NORMAL)
            }
        } else if (resetMakeup && Sticker.isEmpty(stickerPath) && sticker == null) {
            stickerView.removeMakeup(MakeupManager.getInstance().getDefaultMakeups())
            findViewById<EditorStickerMenu>(R.id.stickerMenu).hideSeekBar()
        }
        if (TextUtils.equals(this.stickerPath, "sticker/-1000.bundle")) {
            stickerView.clearAll()
            findViewById<EditorStickerMenu>(R.id.stickerMenu).showEmptyImage()
        } else {
            findViewById<EditorStickerMenu>(R.id.stickerMenu).showEmptyButton()
            // A group scene with beautyType 1 switches tracking to MIDDLE, overriding any NORMAL
            // set above. The plain sticker is cleared before the group scene is set, and the group
            // scene is cleared before a plain sticker is set, so only one of them is active.
            if (sticker != null && sticker.isGroupScene) {
                if (sticker.beautyType == 1) {
                    stickerView.setTrackPrecisionType(PrecisionType.MIDDLE)
                }
                stickerView.clearSticker()
                stickerView.setGroupScene(stickerPath)
            } else {
                stickerView.clearGroupScene()
                stickerView.setSticker(stickerPath)
            }
        }
    }

    /**
     * Inflation comes first because every later step looks up its views by id. initMenu runs
     * before initStickerView, so the preview is created after the menu listeners are in place.
     */
    private fun initPanel() {
        inflate(context, R.layout.adedit_editor_panel_sticker_bottom, bottomPanel)
        adjustLayout()
        bindButtons()
        initMenu()
        initStickerView()
        if (hasEditResult()) {
            originBitmap = photoEditor.editBitmap.bitmap
            stickerView.setImageBitmap(originBitmap)
        }
        val popButton = findViewById<View>(R.id.stickerPopBtn) as ImageView
        popButton.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                showMenu()
            }
        })
        val compareButton = findViewById<View>(R.id.compareBtn) as ImageView
        // While the button is held, the preview shows the image without sticker or makeups, using
        // the default filter at 0.7. On release or cancel, the current sticker is reapplied from
        // stickerPath with reset and filter both enabled. Returning true keeps the touch stream,
        // so UP and CANCEL always arrive here.
        compareButton.setOnTouchListener(object : OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        compareButton.isSelected = true
                        stickerView.clearAll()
                        stickerView.removeMakeup(MakeupManager.getInstance().getDefaultMakeups())
                        stickerView.setFilter(
                            FilterManager.getDefaultFilter(),
                            0.7f
                        )
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        compareButton.isSelected = false
                        val sticker = StickerManager.getInstance().currentSticker
                        applyStickerInternal(sticker, stickerPath, true, true)
                    }
                }
                return true
            }
        })
    }

    /**
     * Mirror of hideMenu. A hidden menu rises from dp_222 below, and a visible pop button drops by
     * dp_72 and then becomes GONE.
     */
    private fun showMenu() {
        if (findViewById<EditorStickerMenu>(R.id.stickerMenu).visibility == GONE) {
            findViewById<EditorStickerMenu>(R.id.stickerMenu).clearAnimation()
            val showTranslate = TranslateAnimation(
                Animation.ABSOLUTE,
                0f,
                Animation.ABSOLUTE,
                0f,
                Animation.ABSOLUTE,
                context.resources.getDimensionPixelOffset(R.dimen.dp_222).toFloat(),
                Animation.ABSOLUTE,
                0f
            )
            showTranslate.duration = 200L
            showTranslate.setAnimationListener(object : Animation.AnimationListener {
                // The menu becomes VISIBLE when the slide starts, so it can be seen as it rises.
                override fun onAnimationStart(animation: Animation) {
                    val stickerMenu =
                        findViewById<View>(R.id.stickerMenu) as EditorStickerMenu?
                    stickerMenu?.visibility = VISIBLE
                }

                override fun onAnimationEnd(animation: Animation) {}
                override fun onAnimationRepeat(animation: Animation) {}
            })
            findViewById<EditorStickerMenu>(R.id.stickerMenu).startAnimation(showTranslate)
        }
        if (findViewById<ImageView>(R.id.stickerPopBtn).visibility == VISIBLE) {
            findViewById<ImageView>(R.id.stickerPopBtn).clearAnimation()
            val exitTranslate = TranslateAnimation(
                Animation.ABSOLUTE,
                0f,
                Animation.ABSOLUTE,
                0f,
                Animation.ABSOLUTE,
                0f,
                Animation.ABSOLUTE,
                context.resources.getDimensionPixelOffset(R.dimen.dp_72).toFloat()
            )
            exitTranslate.duration = 200L
            exitTranslate.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    val stickerPopBtn =
                        findViewById<View>(R.id.stickerPopBtn) as ImageView?
                    stickerPopBtn?.visibility = GONE
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })
            findViewById<ImageView>(R.id.stickerPopBtn).startAnimation(exitTranslate)
        }
    }

    /**
     * Releases the menu before telling the preview it is shown.
     */
    override fun onShow() {
        super.onShow()
        val stickerMenu = findViewById<View>(R.id.stickerMenu) as EditorStickerMenu?
        stickerMenu?.release()
        if (stickerView != null) {
            stickerView.onViewShow()
        }
    }

    /**
     * Pending menu downloads are cancelled before the preview is paused.
     */
    override fun pauseDisplay() {
        super.pauseDisplay()
        val stickerMenu = findViewById<View>(R.id.stickerMenu) as EditorStickerMenu?
        stickerMenu?.cancelDownloads()
        if (stickerView != null) {
            stickerView.onViewPause()
        }
    }

    /**
     * The menu selection is reset before the preview resumes.
     */
    override fun resumeDisplay() {
        super.resumeDisplay()
        val stickerMenu = findViewById<View>(R.id.stickerMenu) as EditorStickerMenu?
        stickerMenu?.resetSelection()
        if (stickerView != null) {
            stickerView.onViewResume()
        }
    }

    /**
     * Returns early without an edit result or while a render is running. The preview is drawn into
     * a new ARGB_8888 bitmap the size of the current edit bitmap.
     */
    override fun prepareEdit() {
        if (!hasEditResult() || rendering) {
            return
        }
        rendering = true
        val bitmap = photoEditor.editBitmap.bitmap
        val mutableBitmap: Bitmap = Bitmap.createBitmap(
            bitmap.width,
            bitmap.height,
            Bitmap.Config.ARGB_8888
        )
        stickerView.renderToBitmap(
            mutableBitmap,
            object : RenderCallback {
                // rendering is cleared and handleConfirm(0) runs whether or not the render
                // succeeded. Only a successful render updates photoEditor and notifies the edit
                // listener.
                override fun onResult(success: Boolean) {
                    if (success) {
                        photoEditor?.updateBitmap(mutableBitmap)
                        if (hasEditResult()) {
                            photoEditor?.editorHost?.editListener?.onBitmapUpdated(photoEditor.editBitmap.bitmap)
                        }
                    }
                    rendering = false
                    handleConfirm(0)
                }
            }
        )
    }

    /**
     * Cancel calls handleCancel(-1) directly. Confirm goes through prepareEdit, which calls
     * handleConfirm only from its render callback.
     */
    override fun bindButtons() {
        val cancelButton = findViewById<View>(R.id.cancelBtn) as ImageView
        cancelButton.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                Log.d("EditorViewSticker", "cancelBtn")
                handleCancel(-1)
            }
        })
        val confirmButton = findViewById<View>(R.id.confirmBtn) as ImageView
        confirmButton.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                Log.d("EditorViewSticker", "confirmBtn")
                prepareEdit()
            }
        })
    }

    @SuppressLint("SetTextI18n")
    private fun applyStrength(strength: Int) {
        val selector = StickerManager.getInstance()
        val sticker = selector.currentSticker
        if (sticker.isMakeupSticker) {
            val makeups = sticker.innerMakeups
            if (makeups != null && makeups.size > 0) {
                for (makeup in makeups) {
                    makeup.strength = strength * makeup.ratio / 100f
                }
            }
            val displayMakeups = MakeupManager.getInstance().toMakeupList(makeups)
            stickerView.setMakeup(displayMakeups)
            stickerView.setFilterStrength(strength / 100f)
            sticker.strength = strength / 100f
        }
        barText.visibility = VISIBLE
        barText.text = "$strength%"
        scheduleHideLabel()
    }

    /**
     * Confirming the dialog refreshes the menu's downloaded stickers. hostContext must be an
     * Activity, and the dialog is shown only if that activity is not finishing.
     */
    private fun showExitDialog() {
        val dialog = DialogUtils.createConfirmDialog(hostContext, Runnable {
            val stickerMenu = findViewById<View>(R.id.stickerMenu) as EditorStickerMenu
            stickerMenu.refreshDownloadedStickers()
        })
        val act = hostContext as Activity
        if (!act.isFinishing && dialog != null) {
            dialog.show()
        }
    }

    /**
     * Each repository request gets its own callback. scenes is a private copy seeded from the
     * constructor list, and every event looks the menu up by id and does nothing if it is absent.
     */
    inner class SceneCallback : StickerRepository.Listener {
        private val scenes = ArrayList<Scene>()

        constructor(localScenes: List<Scene>?) {
            if (localScenes != null) {
                scenes.addAll(localScenes)
            }
        }

        override fun onFinished() {
            val stickerMenu = findViewById<View>(R.id.stickerMenu) as EditorStickerMenu?
            stickerMenu?.onMenuHidden()
        }

        override fun onSceneChanged(scene: Scene?) {
            val stickerMenu = findViewById<View>(R.id.stickerMenu) as EditorStickerMenu?
            stickerMenu?.onSceneChanged(scene)
        }

        /**
         * Loaded scenes are forwarded with animation, which also makes updateScenes start a fresh
         * loadScenes(false) request.
         */
        override fun onScenesLoaded(remoteScenes: List<Scene>?) {
            if (remoteScenes != null) {
                updateScenes(remoteScenes, true)
            }
        }

        /**
         * Updated scenes are forwarded without animation, and no further load is started.
         */
        override fun onScenesUpdated(remoteScenes: List<Scene>?) {
            if (remoteScenes != null) {
                updateScenes(remoteScenes, false)
            }
        }

        /**
         * A null or empty sticker list leaves the menu unchanged.
         */
        override fun onSceneStickersLoaded(stickers: List<Sticker>?, scene: Scene?, animate: Boolean) {
            if (!stickers.isNullOrEmpty()) {
                val stickerMenu = findViewById<View>(R.id.stickerMenu) as EditorStickerMenu?
                stickerMenu?.setStickersForScene(stickers, scene, animate)
            }
        }

        override fun onEmptyStatusChanged() {
            val stickerMenu = findViewById<View>(R.id.stickerMenu) as EditorStickerMenu?
            stickerMenu?.updateEmptyStatus()
        }

        override fun onSceneRemoved(scene: Scene?) {
            val stickerMenu = findViewById<View>(R.id.stickerMenu) as EditorStickerMenu?
            stickerMenu?.onSceneRemoved(scene)
        }

        /**
         * A non-empty list replaces the stored scenes with the "MY" scene (id -1) followed by the
         * remote scenes; for example, [A, B] becomes [MY, A, B]. An empty list sends null to the
         * menu. When animate is true, a new scene load is started afterwards.
         */
        private fun updateScenes(remoteScenes: List<Scene>?, animate: Boolean) {
            if (!remoteScenes.isNullOrEmpty()) {
                scenes.clear()
                val userScene = Scene(-1, "MY", "local_scene_icon", 0)
                scenes.addAll(remoteScenes)
                scenes.add(0, userScene)
                val stickerMenu = findViewById<View>(R.id.stickerMenu) as EditorStickerMenu?
                stickerMenu?.setScenes(scenes, animate)
            } else {
                val stickerMenu = findViewById<View>(R.id.stickerMenu) as EditorStickerMenu?
                stickerMenu?.setScenes(null, animate)
            }
            if (animate) {
                loadScenes(false)
            }
        }
    }
}
