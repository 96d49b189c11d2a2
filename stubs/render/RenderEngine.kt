// Stand-in for the native render engine behind the render views (render/effect SDK). Effects are
// created by type; renderFrame applies the active effect's parameters to the source bitmap on the
// CPU and keeps the output, so callers get a processed copy of their input.
package render

import android.graphics.Bitmap

class RenderEngine {
    private val effects = LinkedHashMap<Int, EffectState>()
    private var nextHandle = 1
    private var activeHandle = 0
    var source: Bitmap? = null
    private var output: Bitmap? = null
    var faceParam: Any? = null
        private set
    var hairParam: Any? = null
        private set

    fun createEffect(type: Int, flags: Int): Int {
        val handle = nextHandle++
        effects[handle] = EffectState(type, effect.EffectParams.create(type))
        activeHandle = handle
        return handle
    }

    fun getEffectParam(handle: Int): Any? = effects[handle]?.params

    /**
     * Puts the given parameters in place of the effect's own.
     */
    fun setEffectParam(handle: Int, params: Any?) {
        val state = effects[handle] ?: return
        if (params is effect.EffectParams) effects[handle] = EffectState(state.type, params)
    }

    fun updateEffectParam(handle: Int) {
        effects[handle]?.dirty = true
    }

    fun setActiveEffect(handle: Int) {
        if (effects.containsKey(handle)) activeHandle = handle
    }

    fun commitEffects() {}

    fun removeEffect(handle: Int) {
        effects.remove(handle)
    }

    fun setFaceParam(param: Any?) {
        faceParam = param
    }

    fun setHairParam(param: Any?) {
        hairParam = param
    }

    /**
     * Applies every effect to the source, the active one last, and keeps the result.
     */
    fun renderFrame() {
        val src = source ?: return
        if (src.isRecycled) return
        var out = src.copy(Bitmap.Config.ARGB_8888, true)
        for ((handle, state) in effects) {
            if (handle != activeHandle && state.enabled) out = state.params.apply(out)
        }
        effects[activeHandle]?.takeIf { it.enabled }?.let { out = it.params.apply(out) }
        output = out
    }

    fun refresh() = renderFrame()

    fun getOutputBitmap(): Bitmap {
        if (output == null) renderFrame()
        return (output ?: source ?: Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)).copy(Bitmap.Config.ARGB_8888, true)
    }

    fun readResultBitmap(): Bitmap = getOutputBitmap()

    val bitmap: Bitmap get() = getOutputBitmap()

    fun genTexture(type: Int, flags: Int): Int = createEffect(type, flags)

    fun createBuffer(type: Int, flags: Int): Int = createEffect(type, flags)

    fun createTexture(type: Int, flags: Int): Int = createEffect(type, flags)

    fun getRenderTarget(handle: Int): Any? = getEffectParam(handle)

    fun getEffectParams(handle: Int): Any? = getEffectParam(handle)

    fun getEffectState(handle: Int): Any? = getEffectParam(handle)

    /**
     * Switching an effect (or a frame buffer) off leaves it out of the rendering.
     */
    fun setEffectEnabled(handle: Int, enabled: Boolean) {
        effects[handle]?.enabled = enabled
    }

    fun setTextureFlag(handle: Int, enabled: Boolean) = setEffectEnabled(handle, enabled)

    fun bindBuffer(handle: Int, enabled: Boolean) = setEffectEnabled(handle, enabled)

    fun updateEffect(handle: Int) {
        updateEffectParam(handle)
        setActiveEffect(handle)
        renderFrame()
    }

    fun bindTexture(handle: Int) = updateEffect(handle)

    fun renderTexture(handle: Int) = updateEffect(handle)

    fun render() = renderFrame()

    fun startRender() = renderFrame()

    fun prepare() = renderFrame()

    fun unbind() {}

    fun getResultBitmap(): Bitmap = getOutputBitmap()

    fun captureBitmap(): Bitmap = getOutputBitmap()

    fun captureResult(): Bitmap = getOutputBitmap()

    fun snapshot(): Bitmap = getOutputBitmap()

    fun readBitmap(): Bitmap = getOutputBitmap()

    fun release() {
        effects.clear()
        source = null
        output = null
    }

    private class EffectState(val type: Int, val params: effect.EffectParams) {
        var dirty = false
        var enabled = true
    }
}
