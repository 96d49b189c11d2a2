/*
 * Shows a still image with a chosen filter by passing a decoded bitmap, the current filter and its
 * strength to a FilterComponent that calls back into this view. setImage, setFilter and
 * setStrength each store a value and go through applyFilter, which renders only while ready is
 * true. ready starts false, is set by conditionReady or ON_RESUME and cleared by ON_PAUSE, so the
 * view must be added as a lifecycle observer. A render asked for while not ready is kept by one
 * flag and replayed once with whatever values are current then.
 */
package com.cydelor.edit.filter

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.cydelor.base.bean.StaticElement
import com.cydelor.common.utils.BitmapSaver
import com.cydelor.common.utils.Logger2
import com.cydelor.edit.EditResourceIds
import com.cydelor.mediabridgelib.bean.Filter
import com.cydelor.render.module.filter.FilterComponent
import com.calnonex.component.base.component.filter.IFilterCallback
import imaging.BitmapUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MvFilterRenderLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs),
    LifecycleEventObserver, IFilterCallback {

    private val scope = MainScope()

    private var filter: Filter? = null
    /**
     * Used until setFilter or setStrength supplies another value, and read when the render
     * actually runs, not when it is deferred.
     */
    private var strength: Float = 0.75f
    private var sourceBitmap: Bitmap? = null

    //region States
    private var ready = false
    /**
     * A single flag, so several deferred requests collapse into one replay.
     */
    private var renderPending = false
    /**
     * Called from both conditionReady and ON_RESUME. It replays at most once because the flag is
     * cleared before rendering.
     */
    private fun flushPendingRender() {
        ready = true
        if (renderPending) {
            renderPending = false
            applyFilter()
        }
    }

    //endregion

    //region Configured Layout
    private val filterComponent: FilterComponent = FilterComponent()
    //endregion

    //region Public API
    // Decodes the image off the main thread, then applies the filter on the main thread.
    fun setImage(element: StaticElement, done: () -> Unit = {}) {
        scope.launch(Dispatchers.IO) {
            BitmapUtils.decodeSampledBitmap(element.localImageTargetPath, DEFAULT_IMAGE_WIDTH, DEFAULT_IMAGE_HEIGHT)
                ?.let {
                    withContext(Dispatchers.Main) {
                        val old = sourceBitmap
                        sourceBitmap = it
                        applyFilter()
                        // The old bitmap is recycled only after the field points at the new one
                        // and a render with it has been requested.
                        BitmapSaver.recycleBitmap(old)
                        done.invoke()
                    }
                }
        }
    }
    //endregion

    private fun applyFilter() {
        val f = filter
        Logger2.debug(TAG, "Filter now = $f, strength=$strength")
        // Without a filter nothing is marked pending, and the next setFilter call starts the
        // render instead.
        if (f == null) {
            return
        }
        if (!ready) {
            renderPending = true
            return
        }

        // With no bitmap yet, a ready render does nothing and is not kept pending. The applyFilter
        // call inside setImage covers it once the bitmap arrives.
        sourceBitmap?.let {
            filterComponent.setSourceData(listOf(it), f, strength, false)
        }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_PAUSE -> {
                // ready is cleared here and set again on resume, which replays a render deferred
                // in between.
                ready = false
                filterComponent.onPause()
            }
            Lifecycle.Event.ON_RESUME -> {
                filterComponent.onResume()
                flushPendingRender()
            }
            Lifecycle.Event.ON_DESTROY -> {
                filterComponent.onDestory()
                filterComponent.clearRes()
                // Cancelling the scope means a decode still running cannot enter withContext
                // afterwards, so it neither swaps the bitmap nor calls done.
                scope.cancel()
            }
            else -> {}
        }
    }

    override fun conditionReady() {
        Logger2.debug(TAG, "condition ready.")
        flushPendingRender()
    }

    override fun startHandleEffect() {
        Logger2.debug(TAG, "start effect.")
    }

    override fun finishHandleEffect(bitmapList: List<Bitmap>) {
        Logger2.debug(TAG, "finish effect with bitmaps.")
    }

    override fun finishHandleEffect() {
        Logger2.debug(TAG, "finish effect.")
    }

    override fun cancelListener() {
        Logger2.debug(TAG, "cancel listener.")
    }

    fun setFilter(f: Filter, strength: Float) {
        Logger2.debug(TAG, "Filter changed= $f , strength=$strength")
        this.filter = f
        this.strength = strength
        applyFilter()
    }

    fun setStrength(strength: Float) {
        Logger2.debug(TAG, "Filter strength changed=$strength")
        this.strength = strength
        applyFilter()
    }

    companion object {
        /**
         * These bounds are passed to the decoder for every image set through setImage.
         */
        private const val DEFAULT_IMAGE_WIDTH: Int = 1080
        private const val DEFAULT_IMAGE_HEIGHT: Int = 1080

        private const val TAG: String = "MvFilterRenderLayout"
    }

    init {
        id = EditResourceIds.mvFilterRenderLayout
        filterComponent.setEffectCallback(this)
        filterComponent.setEffectConfig(
            this,
            true
        )
    }
}
