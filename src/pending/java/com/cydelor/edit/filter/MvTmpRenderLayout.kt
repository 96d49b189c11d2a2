/*
 * Applies filters to bitmaps through a FilterComponent and turns its callback-based results into
 * suspending calls. Each submission is stamped in handleQueue when the component reports
 * startHandleEffect. awaitComponentResult attaches an ObservableField to the newest stamp in
 * pendingFields, while finishHandleEffect takes the oldest stamp, so results are matched first in,
 * first out. FilterBitmapWaiter resumes the waiting coroutine once that field changes.
 * onFilterOrStrengthChanged renders the current element or every element in turn inside one
 * cancellable job, and lifecycle events pause, resume or tear down the component.
 */
package com.cydelor.edit.filter

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.databinding.Observable
import androidx.databinding.ObservableField
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.cydelor.base.bean.StaticElement
import com.cydelor.common.utils.Logger2
import com.cydelor.mediabridgelib.bean.Filter
import com.cydelor.render.module.filter.FilterComponent
import com.calnonex.component.base.component.filter.IFilterCallback
import java.util.LinkedList
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class MvTmpRenderLayout(context: Context, attrs: AttributeSet?) :
    FrameLayout(context, attrs), LifecycleEventObserver,
    IFilterCallback {
    private val scope = MainScope()
    private val filterComponent = FilterComponent()
    /**
     * Stamps of submissions the component has started, oldest first; startHandleEffect appends
     * them and finishHandleEffect removes them.
     */
    private val handleQueue = LinkedList<Long>()
    /**
     * Result holders that coroutines are waiting on, keyed by stamp; an entry is removed when its
     * waiter fires or its coroutine is cancelled.
     */
    private val pendingFields = HashMap<Long, ObservableField<Bitmap?>>()
    /**
     * Replaced on every filter change, after the previous job has been cancelled.
     */
    private var renderJob: Job? = null

    init {
        filterComponent.setEffectCallback(this)
        filterComponent.setEffectConfig(this, true)
    }

    /**
     * Set on ON_DESTROY and checked before each submission in the apply-to-all loop.
     */
    @Volatile
    private var destroyed = false

    // Suspends until the filter result for the most recently queued stamp is delivered.
    private suspend fun awaitComponentResult(tag: String = ""): Bitmap? {
        return suspendCancellableCoroutine { continuation ->
            val longValue = handleQueue.peekLast() ?: return@suspendCancellableCoroutine
            val field = ObservableField<Bitmap?>()
            pendingFields[longValue] = field
            val callback =
                FilterBitmapWaiter(field, tag, longValue, this@MvTmpRenderLayout, continuation)
            // Detaches the waiter and drops the pending field, so a result that arrives later
            // finds no holder for this stamp.
            continuation.invokeOnCancellation {
                Logger2.log(TAG, "$tag Job cancel!, $longValue")
                field.removeOnPropertyChangedCallback(callback)
                pendingFields.remove(longValue)
            }
            field.addOnPropertyChangedCallback(callback)
            Logger2.log(TAG, "$tag Try await filter bitmap!, $longValue")
        }
    }

    override fun cancelListener() {
        Logger2.log(TAG, "cancel listener!")
    }

    override fun conditionReady() {
        Logger2.log(TAG, "condition ready!")
    }

    override fun finishHandleEffect(bitmapList: List<Bitmap?>) {
        Logger2.log(TAG, "finish handle effect with bitmaps!")
        val pollFirst = handleQueue.pollFirst()
        pollFirst?.let {
            val field = pendingFields[pollFirst]
            val size = bitmapList.size
            Logger2.log(
                TAG,
                "Result of stamp $pollFirst  is $field! array size=$size"
            )
            val result = bitmapList.getOrNull(0)
            if (result == null) {
                // ObservableField.set only notifies when the value changes, and a fresh field
                // already holds null, so notifyChange is needed to wake the waiter, which then
                // resumes with null.
                pendingFields[pollFirst]?.notifyChange()
            } else {
                pendingFields[pollFirst]?.set(result)
            }
        }
    }

    suspend fun effectResultBmpWith(item: StaticElement, bitmap: Bitmap): Bitmap {
        // Uses an intensity of 0.75 when the element has no entry for its filter's path.
        filterComponent.setSourceData(
            listOf(bitmap),
            item.filter,
            item.intensityMap[item.filter.path] ?: 0.75f
        )
        // Throws a NullPointerException if the component delivers no bitmap.
        return awaitComponentResult()!!
    }

    fun onFilterOrStrengthChanged(
        refresh: Boolean,
        photoLayout: MvFilterPhotoLayout,
        filter: Filter,
        applyAll: Boolean,
        strength: Float,
        path: String?
    ) {
        // Cancelling the previous job first leaves only the latest change rendering; its suspended
        // await is cancelled and its pending field is cleaned up.
        renderJob?.cancel()
        photoLayout.applyFilter(applyAll, filter, strength, path)
        renderJob = scope.launch {
            Logger2.log(TAG, "Filter or strength changed! applyAll? $applyAll, strength=$strength")
            if (!applyAll) {
                photoLayout.currentElement?.let {
                    // Skips the element when its bitmap is missing or has zero width or height.
                    if (it.bitmap != null && it.bitmap.width > 0 && it.bitmap.height > 0) {
                        filterComponent.setSourceData(
                            listOf(it.bitmap),
                            it.filter,
                            it.intensityMap[it.filter.path] ?: 0.75f
                        )
                        it.transBmp = awaitComponentResult()
                        if (refresh || (!applyAll)) {
                            photoLayout.refreshItems()
                        }
                    }
                }

                return@launch
            }
            val items = photoLayout.elements
            var index = 0
            val timestamp = System.currentTimeMillis()
            // Elements are handled one at a time, and each waits for its own result before the
            // next is submitted, so this loop never overlaps submissions.
            for (item in items) {
                val curIndex = index++
                val bitmap = item.bitmap
                Logger2.log(TAG, "To create bitmap. $curIndex, $bitmap, ${isActive}")
                if (!destroyed && bitmap != null && isActive) {
                    // Every element gets the current element's filter, but its intensity is looked
                    // up by the element's own filter path.
                    filterComponent.setSourceData(
                        listOf(bitmap),
                        photoLayout.currentElement?.filter,
                        item.intensityMap[item.filter.path] ?: 0.75f
                    )
                    item.transBmp =
                        awaitComponentResult("${curIndex}_${timestamp}")
                    Logger2.log(
                        TAG,
                        "Bitmap create done. $curIndex, ${item.transBmp}"
                    )
                }
            }
            Logger2.log(
                TAG,
                "All bitmap created done, elapse ${System.currentTimeMillis() - timestamp}ms"
            )
            // Refreshes only when asked to, and only if the job was not cancelled during the loop.
            if (refresh) {
                if (isActive) {
                    photoLayout.refreshItems()
                }
            }
        }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                filterComponent.onResume()
            }
            Lifecycle.Event.ON_PAUSE -> {
                filterComponent.onPause()
            }
            Lifecycle.Event.ON_DESTROY -> {
                // Cancelling the scope cancels any suspended await before the component is
                // destroyed and its resources are cleared, and each await's cancellation handler
                // removes its pending field.
                destroyed = true
                scope.cancel()
                filterComponent.onDestory()
                filterComponent.clearRes()
            }
            else -> {}
        }
    }

    override fun startHandleEffect() {
        val currentTimeMillis = System.currentTimeMillis()
        // Millisecond times serve only as map keys and log labels.
        handleQueue.addLast(currentTimeMillis)
        Logger2.log(TAG, "start handle effect! $currentTimeMillis added to queue.")
    }

    override fun finishHandleEffect() {
        Logger2.log(TAG, "finish handle effect!")
    }

    class FilterBitmapWaiter(
        private val field: ObservableField<Bitmap?>,
        private val tag: String,
        private val longValue: Long,
        private val layout: MvTmpRenderLayout,
        private val continuation: CancellableContinuation<Bitmap?>
    ) :
        Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            // Removing itself first makes the waiter one-shot, so a later change to the same field
            // cannot resume the continuation a second time.
            field.removeOnPropertyChangedCallback(this)
            Logger2.log(
                TAG,
                "$tag Filter bitmap available now! $field, $longValue"
            )
            layout.pendingFields.remove(longValue)
            continuation.resume(field.get())
        }
    }

    companion object {
        private const val TAG = "MvTmpRenderLayout"
    }
}
