/*
 * Implements the transform component interface, holding only the context passed to the
 * constructor. updateComposeJson and updateTrigger pass their arguments straight to the
 * interface's default implementations, so their behaviour is whatever those defaults do. Every
 * other setter, lifecycle hook and render call discards its input. getVideoSegmentParams returns
 * null.
 */
package app.melleza

import android.content.Context
import com.cydelor.slideplayersdk.bean.SPFontInfo
import com.cydelor.slideplayersdk.param.SPVideoParam
import com.calnonex.component.base.component.music.IMusicConfig
import com.calnonex.component.base.component.player.IPlayerManager
import com.calnonex.component.base.component.static_edit.IStaticElement
import com.calnonex.component.base.component.static_edit.TriggerBean
import com.calnonex.component.base.component.static_edit.icellview.ILayer
import com.calnonex.component.base.component.static_edit.icellview.ITypeface
import com.calnonex.component.base.component.sticker.IStickerView
import com.calnonex.component.base.component.text.IDynamicTextConfig
import com.calnonex.component.base.component.text.IDynamicTextView
import com.calnonex.component.base.component.transformation.ITransformComponent
import pool.BmpPool

/**
 * context is a mutable constructor property overriding the interface's property, so it may start
 * null and be reassigned later.
 */
class TransformComponentStub(override var context: Context?) : ITransformComponent {
    override fun getBmpPool(): BmpPool {
        return super.getBmpPool()
    }

    override fun setBmpPool(bmpPool: BmpPool?) {
        return super.setBmpPool(bmpPool)
    }

    override fun setBgMusicConfig(config: IMusicConfig?) {
    }

    override fun detach() {
    }

    /**
     * Passes all four arguments unchanged to the interface default, including the context argument
     * as given rather than the stored property.
     */
    override suspend fun updateComposeJson(
        staticElements: List<IStaticElement>?,
        layers: List<ILayer>?,
        text: String?,
        context: Context?
    ): String? {
        return super.updateComposeJson(staticElements, layers, text, context)
    }

    override fun renderFrameBitmap(time: Long) {
    }

    override fun registerDefaultTypeFace(infoList: List<SPFontInfo>) {
    }

    override fun setAeTypeface(typeface: ITypeface?) {
    }

    override fun setAeTypefaces(typefaces: List<ITypeface>?) {
    }

    /**
     * Null, not an empty map, so callers must null-check before reading segment parameters.
     */
    override fun getVideoSegmentParams(
        staticElements: List<IStaticElement>?,
        triggerBean: TriggerBean?
    ): Map<String, SPVideoParam>? {
        return null
    }

    override fun setStickerView(stickerViews: List<IStickerView>) {
    }

    override fun setAeTextConfig(layers: List<ILayer>?, triggerBean: TriggerBean?) {
    }

    override fun setDynamicTextView(dynamicTexts: List<IDynamicTextView>) {
    }

    override fun setDyTextConfig(dyTextConfigs: List<IDynamicTextConfig>) {
    }

    /**
     * Like updateComposeJson, this defers to the interface default, unlike the neighbouring
     * setters, which drop their input.
     */
    override fun updateTrigger(
        staticElements: List<IStaticElement>?,
        layers: List<ILayer>?,
        triggerBean: TriggerBean?,
        text: String?
    ) {
        super.updateTrigger(staticElements, layers, triggerBean, text)
    }

    override fun destroy() {
    }

    override fun setMelleZaConfig(staticElements: List<IStaticElement>?, triggerBean: TriggerBean?) {
    }

    override fun attachPlayerManager(playerManager: IPlayerManager) {
    }
}
