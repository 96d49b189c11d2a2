/*
 * Builds a player manager that previews a combined effect made from static elements, and passes
 * every preview event on to an optional outside callback. newPlayer checks its input and the image
 * engine first. It then reads and updates trigger.json on an IO coroutine and stores the resulting
 * TriggerBean. After that it creates and configures a manager on the main thread and hands the
 * manager, or null, to its callback. tryInitPlayer configures a manager the caller already has,
 * but it relies on triggerBean having been set by an earlier newPlayer. The helper registers
 * itself as each manager's preview callback, so player events pass through its overrides into
 * previewCallback.
 */
package com.cydelor.edit

import androidx.core.view.get
import com.google.gson.Gson
import com.cydelor.base.BaseEditActivity
import com.cydelor.base.engine.ImageEngine
import com.cydelor.common.utils.Logger2
import com.cydelor.slideplayer.module.player.PlayerView
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.component.player.IPlayerManager
import com.calnonex.component.base.component.player.IPreviewCallback
import com.calnonex.component.base.component.static_edit.IStaticElement
import com.calnonex.component.base.component.static_edit.TriggerBean
import com.cydelor.base.util.FileUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import slide.SlideView

/**
 * 合成效果的预览播放器
 *
 */
class CombinePlayerHelper(
    private val context: BaseEditActivity,
    private val resourcePath: String,
    private val playerView: PlayerView
) : IPreviewCallback {

    /**
     * Receives every forwarded preview event. While this is null, events only reach the log calls
     * in the overrides.
     */
    private var previewCallback: IPreviewCallback? = null
    /**
     * Written from newPlayer's IO coroutine and read by setupPlayer and tryInitPlayer. It stays
     * null until a newPlayer run has succeeded in reading the trigger file.
     */
    private var triggerBean: TriggerBean? = null

    private fun reportError(code: Int) {
    }

    /**
     * Gson's fromJson returns null for empty text, so this can return null without throwing.
     * Malformed JSON throws instead.
     */
    private fun readTriggerBean(resPath: String): TriggerBean? {
        val json = FileUtil.readText(context.applicationContext, "$resPath/trigger.json", true)
        return Gson().fromJson(json, TriggerBean::class.java)
    }

    /**
     * Returns false without loading when setMelleZaConfig throws; a null triggerBean throws at
     * the !! inside the try and takes the same path.
     */
    private fun setupPlayer(manager: IPlayerManager, elementsList: List<IStaticElement>): Boolean =
        with(manager) {
            init(this@CombinePlayerHelper.context)
            setLoop(true)
            setPlayerView(playerView)
            setAutoPlay(false)
            setLogLevel(6)
            setDecodeDisableMediaCodec(true)
            // This helper is registered before loadRes runs, so the events that loading produces
            // already reach these overrides.
            setPreviewCallback(this@CombinePlayerHelper)
            try {
                setMelleZaConfig(elementsList, triggerBean!!)
            } catch (e: Exception) {
                return false
            }
            // Loads compose.json from the constructor's resourcePath, not from the elements'
            // rootPath. It is reached only when the config call above did not throw.
            loadRes(resourcePath, "compose.json", true)
            true
        }

    /**
     * Needs a non-empty list whose first element has a rootPath. Otherwise it throws, and
     * newPlayer's runCatching turns that into a null result and error 2.
     */
    private fun prepareTrigger(staticElements: List<IStaticElement>): TriggerBean? {
        // Only the first element's rootPath locates trigger.json. The same path receives the
        // rewritten file.
        val rootPath = staticElements[0].rootPath!!
        val bean = readTriggerBean(rootPath)
        // melleZaComponent must be set, or this throws.
        ComponentFactory.instance.melleZaComponent!!.getLayers().apply {
            // When transformComponent is null, the bean is still written back to trigger.json as
            // it was read.
            bean?.let {
                // The same bean object is serialized right after this call. The file therefore
                // holds whatever state the bean has after updateTrigger.
                ComponentFactory.instance.transformComponent?.updateTrigger(staticElements, this, it, rootPath)
                // 保存文件
                FileUtil.writeText(Gson().toJson(bean, TriggerBean::class.java), "$rootPath/trigger.json", true)
            }
        }
        return bean
    }

    /**
     * With a manager, destroy runs before releaseCodec. With null, the fallback releases a
     * SlideView that may still be inside playerView.
     */
    fun releasePlayer(manager: IPlayerManager?) {
        if (manager != null) {
            manager.onDestroy()
            manager.releaseCodec()
        } else {
            // 如果 PlayerView 里面有 SlideView，就释放
            if (playerView.childCount > 0) {
                // Only the first child is inspected. A SlideView at any other index is left alone.
                val view = playerView.get(0)
                if (view is SlideView) {
                    view.release()
                }
            }
        }
    }

    fun getTriggerBean() = triggerBean

    /**
     * The callback gets null directly on the caller's thread for empty input or an unavailable
     * engine. It gets null on an IO thread when the trigger is missing, and on the main thread in
     * every other case. If the component or manager lookup throws, the callback never runs.
     */
    fun newPlayer(elements: List<IStaticElement>?, callback: (manager: IPlayerManager?) -> Unit) {
        if (elements.isNullOrEmpty()) {
            reportError(1) // 数据为空，未能进行合成。
            callback(null)
            return
        }
        if (ImageEngine.isUnavailable(context)) {
            reportError(4)
            callback(null)
            return
        }

        // 异步加载同步
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch {
            // 读取配置文件
            val deferred = async { runCatching { prepareTrigger(elements) }.getOrNull() }
            triggerBean = deferred.await()
            if (getTriggerBean() == null) {
                reportError(2)
                callback.invoke(null)
                return@launch
            }

            // The manager is created and bound to playerView on the main thread, because
            // setupPlayer touches the view.
            withContext(Dispatchers.Main) {
                val manager = ComponentFactory.instance.playerComponent!!.newPlayerManager()!!
                if (!setupPlayer(manager, elements)) {
                    // The half-configured manager is released before null is reported, so the
                    // caller never receives it.
                    releasePlayer(manager)
                    reportError(3) // 资源初始化错误。
                    callback.invoke(null)
                    return@withContext
                }
                callback.invoke(manager)
            }
        }
    }

    /**
     * Unlike newPlayer, it neither reads trigger.json nor releases the caller's manager on
     * failure. A null triggerBean returns false without any reportError call.
     */
    fun tryInitPlayer(player: IPlayerManager, elements: List<IStaticElement>?): Boolean {
        if (elements.isNullOrEmpty()) {
            reportError(1) // 数据为空，未能进行合成。
            return false
        }
        if (ImageEngine.isUnavailable(context)) {
            reportError(4)
            return false
        }
        if (triggerBean == null) {
            return false
        }
        if (!setupPlayer(player, elements)) {
            reportError(3) // 资源初始化错误。
            return false
        }
        return true
    }

    fun setPreviewCallback(callback: IPreviewCallback?) {
        previewCallback = callback
    }

    /** The editor's preview events: the play state ones it does not handle are ignored. */
    interface SlideCallback : IPreviewCallback {
        override fun onSlideLoadResReady() = Unit
        override fun onSlidePlay() = Unit
        override fun onSlideStop() = Unit
    }

    /**
     * This writes the same field as setPreviewCallback, so whichever of the two setters is called
     * last wins.
     */
    fun setSlideCallback(callback: SlideCallback?) = setPreviewCallback(callback)

    /**
     * 定义 IPreviewCallback 的空存根，需要哪个方法重写调用即可
     */
    open class PreviewCallbackAdapter : IPreviewCallback {
        override fun onSlideLoadResReady() = Unit
        override fun onSlidePlay() = Unit
        override fun onSlideResume() = Unit
        override fun onSlidePause() = Unit
        override fun onSlideStop() = Unit
    }

    /**
     * Only the code is logged. The message travels unlogged to previewCallback.
     */
    override fun onSlideError(slideView: SlideView?, code: Int, msg: String?) {
        Logger2.e("CombinePlayerHelper", "preview errorInfo, code: $code")
        previewCallback?.onSlideError(slideView, code, msg)
    }

    override fun onSlideLoadResReady() {
        Logger2.d("CombinePlayerHelper", "Render::On slide Load Res Ready.")
        previewCallback?.onSlideLoadResReady()
    }

    override fun onSlidePause() {
        Logger2.d("CombinePlayerHelper", "Render::On slide Pause.")
        previewCallback?.onSlidePause()
    }

    override fun onSlidePlay() {
        Logger2.d("CombinePlayerHelper", "Render::On slide Play.")
        previewCallback?.onSlidePlay()
    }

    /**
     * Progress and render-time events are forwarded without logging, unlike the state events.
     */
    override fun onSlidePlayProgress(progress: Long) {
        previewCallback?.onSlidePlayProgress(progress)
    }

    override fun onSlideReady() {
        Logger2.d("CombinePlayerHelper", "Render::On slide Ready.")
        previewCallback?.onSlideReady()
    }

    override fun onSlideResume() {
        Logger2.d("CombinePlayerHelper", "Render::On slide Resume.")
        previewCallback?.onSlideResume()
    }

    override fun onSlideStop() {
        Logger2.d("CombinePlayerHelper", "Render::On slide Stop.")
        previewCallback?.onSlideStop()
    }

    override fun glOnSlidePrepareRender(renderTime: Long) {
        previewCallback?.glOnSlidePrepareRender(renderTime)
    }
}
