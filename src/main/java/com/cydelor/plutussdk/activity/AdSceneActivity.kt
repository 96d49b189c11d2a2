package com.cydelor.plutussdk.activity

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import com.cydelor.plutussdk.Plutus
import com.cydelor.plutussdk.channel.AdShowParams
import com.cydelor.plutussdk.channel.AdUnit
import com.cydelor.plutussdk.scene.AdScene

/**
 * A full-screen page that a scene (AdSceneImpl.show of a splash scene) opens to show one unit
 * ("SceneId", "UnitId"): the unit is shown through the scene, and the page closes when the ad ends
 * (closed or failed) or the user skips it.
 */
abstract class AdSceneActivity : Activity() {
    protected lateinit var container: FrameLayout
    /** Where an in-page ad goes; the page's own controls lie over it in [container]. */
    protected lateinit var adFrame: FrameLayout
    protected var scene: AdScene? = null
    private var ended = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        container = FrameLayout(this)
        container.setBackgroundColor(Color.BLACK)
        adFrame = FrameLayout(this)
        container.addView(adFrame, FrameLayout.LayoutParams(-1, -1))
        setContentView(container)
        val sceneId = intent.getStringExtra("SceneId") ?: ""
        val unitId = intent.getStringExtra("UnitId") ?: ""
        val plutus = Plutus.getInstance()
        if (!plutus.isInitialized || sceneId.isEmpty()) {
            finish()
            return
        }
        scene = plutus.getScene(sceneId)
        prepare()
        scene?.showUnit(unitId, showParams(), AdScene.AdShowListener { _, _, unit -> onAdEvent(unit) })
    }

    /** Sets up the page before the unit is shown (background, skip button). */
    protected open fun prepare() {}

    /** The show parameters of the unit: the container for in-page formats. */
    protected open fun showParams(): AdShowParams = AdShowParams().setRootView(adFrame)

    /** A "Skip" button at the top end that closes the ad. */
    protected fun addSkipButton() {
        val skip = Button(this).apply {
            text = "Skip"
            setOnClickListener { scene?.closeCurrentUnit() ?: finish() }
        }
        container.addView(skip, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END))
    }

    private fun onAdEvent(unit: AdUnit) {
        if (!unit.isShowing && unit.status != AdUnit.Status.Idle && !ended) {
            ended = true
            finish()
        }
    }

    override fun onDestroy() {
        if (!ended) scene?.closeCurrentUnit()
        super.onDestroy()
    }
}
