/*
 * Implements the dynamic text component interface with bodies that do nothing or return fixed
 * empty results. Callers therefore get null views, null configs and null frames. The two delegates
 * passed to the constructor are kept in mutable properties that callers can read back or replace.
 * The bitmap pool accessors hand off to the interface's default implementations. None of the
 * setters or enable flags is stored, so no state links the methods and no call order is required.
 */
package app.melleza

import android.content.Context
import android.graphics.Bitmap
import android.view.ViewGroup
import com.calnonex.component.base.component.static_edit.icellview.ILayer
import com.calnonex.component.base.component.text.IDynamicTextComponent
import com.calnonex.component.base.component.text.IDynamicTextConfig
import com.calnonex.component.base.component.text.IDynamicTextView
import com.calnonex.component.base.component.text.IFontDelegate
import com.calnonex.component.base.component.text.ITextModifiedConfig
import com.calnonex.component.base.component.text.ITextureDelegate
import pool.BmpPool

/**
 * Both constructor parameters default to null, so the class can be built with no arguments and
 * both delegates then start out null.
 */
class DynamicTextComponentStub(
    fontDelegate: IFontDelegate? = null,
    textureDelegate: ITextureDelegate? = null
) : IDynamicTextComponent {
    /**
     * Forwards to the default getter declared on the interface; this class holds no pool field of
     * its own.
     */
    override fun getBmpPool(): BmpPool {
        return super.getBmpPool()
    }

    override fun setBmpPool(bmpPool: BmpPool?) {
        return super.setBmpPool(bmpPool)
    }

    /**
     * Seeded from the constructor argument; reassigning it only swaps the reference, and nothing
     * else in this class reads it.
     */
    override var textureDelegate: ITextureDelegate? = textureDelegate

    override var fontDelegate: IFontDelegate? = fontDelegate

    /**
     * Returns null, so callers must handle a missing config rather than assume a fresh one is
     * created.
     */
    override fun newTextConfig(): IDynamicTextConfig? {
        return null
    }

    override fun getDefaultEffect(): String? {
        return null
    }

    /**
     * Always false, and setDefaultEffect and setDefaultEffectEncrypt below keep nothing, so the
     * default effect getters never change.
     */
    override fun getDefaultEffectEncrypt(): Boolean {
        return false
    }

    override fun setDefaultEffect(path: String) {
    }

    override fun setDefaultEffectEncrypt(encrypt: Boolean) {

    }

    override fun enableFullScreenGesture(enable: Boolean) {
    }

    override fun enableDeleteOption(enable: Boolean) {
    }

    override fun enableScaleOption(enable: Boolean) {
    }

    override fun setTextBorderWidth(width: Int) {
    }

    override fun setTextBorderColor(color: Int) {
    }

    override fun setTextBorderIcon(firstIcon: Int, secondIcon: Int, thirdIcon: Int, fourthIcon: Int) {
    }

    override fun refreshTextLayerLocation(
        layer: ILayer,
        dynamicTextView: IDynamicTextView,
        x: Float,
        y: Float
    ) {
    }

    /**
     * No view is created, so addTextView and restoreTextView have nothing real to work with.
     */
    override fun createTextView(context: Context): IDynamicTextView? {
        return null
    }

    override fun createDyTextConfig(
        context: Context,
        layer: ILayer?,
        rootPath: String?,
        parentWidth: Float,
        parentHeight: Float
    ): IDynamicTextConfig? {
        return null
    }

    override fun setAnimationFirst(animationFirst: Boolean) {
    }

    override fun setAnimationFirstConfig(modifiedConfig: ITextModifiedConfig) {
    }

    /**
     * Null rather than an empty map, so a caller must null-check before looking up group indices.
     */
    override fun getGroupIdxMap(appContext: Context, groupJsonPath: String): Map<String, String>? {
        return null
    }

    /**
     * The block parameter is not called here, so code placed in it does not run after this call.
     */
    override fun updateConfigIdx(
        context: Context,
        config: IDynamicTextConfig,
        block: () -> Unit
    ) {
    }

    override fun setTextMaxWidth(maxWidth: Int) {
    }

    override fun addTextView(container: ViewGroup, textView: IDynamicTextView) {
    }

    override fun removeTextView(container: ViewGroup, textView: IDynamicTextView) {
    }

    override fun enableEditOption(enable: Boolean) {
    }

    override fun restoreTextView(
        container: ViewGroup,
        config: IDynamicTextConfig
    ): IDynamicTextView? {
        return null
    }

    /**
     * Returns null for every time and output size, so a renderer composing frames gets no text
     * bitmap.
     */
    override fun drawFrame(
        textView: IDynamicTextView,
        time: Long,
        outputWidth: Int,
        outputHeight: Int
    ): Bitmap? {
        return null
    }
}
