/*
 * Declares the bridge between a static template's edit state and the player that renders it.
 * attachPlayerManager links it to a player manager, and detach and destroy end that link. Fonts,
 * background music, stickers, AE and dynamic texts, and the image elements with their triggers are
 * handed over through their setters. renderFrameBitmap asks for the frame at a given time.
 */
package com.calnonex.component.base.component.transformation

import android.content.Context
import com.cydelor.slideplayersdk.bean.SPFontInfo
import com.cydelor.slideplayersdk.param.SPVideoParam
import com.calnonex.component.base.ExtendedBitmapPoolHolder
import com.calnonex.component.base.component.music.IMusicConfig
import com.calnonex.component.base.component.player.IPlayerManager
import com.calnonex.component.base.component.static_edit.IStaticElement
import com.calnonex.component.base.component.static_edit.TriggerBean
import com.calnonex.component.base.component.static_edit.icellview.ILayer
import com.calnonex.component.base.component.static_edit.icellview.ITypeface
import com.calnonex.component.base.component.sticker.IStickerView
import com.calnonex.component.base.component.text.IDynamicTextConfig
import com.calnonex.component.base.component.text.IDynamicTextView

/**
 * Hands a static template's layers, texts, stickers and music to the video player that renders
 * it.
 */
interface ITransformComponent : ExtendedBitmapPoolHolder {
    var context: Context?
    fun attachPlayerManager(playerManager: IPlayerManager)
    fun detach()
    fun destroy()
    fun setBgMusicConfig(config: IMusicConfig?)
    fun renderFrameBitmap(time: Long)
    fun registerDefaultTypeFace(infoList: List<SPFontInfo>)
    fun setAeTypeface(typeface: ITypeface?)
    /**
     * setAeTypeface sets a single AE font and setAeTypefaces a list of them; both accept null.
     */
    fun setAeTypefaces(typefaces: List<ITypeface>?)
    /**
     * Builds the player's video parameters, keyed by string, from the elements and the trigger
     * timing; the map may be null and the inputs may be null.
     */
    fun getVideoSegmentParams(staticElements: List<IStaticElement>?, triggerBean: TriggerBean?): Map<String, SPVideoParam>?
    fun setStickerView(stickerViews: List<IStickerView>)
    /**
     * Takes the template's text layers together with the triggers that time them.
     */
    fun setAeTextConfig(layers: List<ILayer>?, triggerBean: TriggerBean?)
    fun setDynamicTextView(dynamicTexts: List<IDynamicTextView>)
    fun setDyTextConfig(dyTextConfigs: List<IDynamicTextConfig>)
    /**
     * Hands the image elements and their triggers on; updateTrigger calls this before the text
     * layers.
     */
    fun setMelleZaConfig(staticElements: List<IStaticElement>?, triggerBean: TriggerBean?)

    /**
     * The compose json of the template with the given elements and layers; null when there is
     * nothing to compose.
     */
    suspend fun updateComposeJson(
        staticElements: List<IStaticElement>?,
        layers: List<ILayer>?,
        text: String?,
        context: Context?
    ): String? = null

    /**
     * Hands the elements, text layers and triggers on to the player.
     */
    fun updateTrigger(
        staticElements: List<IStaticElement>?,
        layers: List<ILayer>?,
        triggerBean: TriggerBean?,
        text: String?
    ) {
        // Elements go first, then the text layers, and both use the same triggerBean. An
        // implementation that overrides updateTrigger must make both calls itself.
        setMelleZaConfig(staticElements, triggerBean)
        setAeTextConfig(layers, triggerBean)
    }
}
