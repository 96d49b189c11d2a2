/*
 * Passes a template's edited slots and background music to whichever player is attached, and keeps
 * registered fonts so a player attached later still gets them. setMelleZaConfig and
 * setBgMusicConfig do nothing until attachPlayerManager has run, and nothing again after detach or
 * destroy. getVideoSegmentParams needs no player: it answers the video slots as a map. Image slots
 * and video slots use the same path choice (mediaPath), the same extension test (isVideo) and the
 * same layer numbering (engineLayerId), so a slot reaches the same layer whichever way it goes.
 */
package com.cydelor.slideplayer.module.transform

import android.content.Context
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
import com.cydelor.base.bean.StaticElement
import com.cydelor.slideplayersdk.bean.SPFontInfo
import com.cydelor.slideplayersdk.param.SPAudioParam
import com.cydelor.slideplayersdk.param.SPVideoParam
import java.io.File

/**
 * Hands a template's edited media and music to the attached player: each image slot replaces the
 * image of its engine layer (the slot's layer id when it is a number, else its place in the list,
 * from 1), and the background music replaces the music layer. Video slots are left to the player's
 * segment manager.
 */
class TransformComponent(override var context: Context?) : ITransformComponent {
    private var player: IPlayerManager? = null
    /**
     * Fonts registered so far. They survive detach so that each newly attached player gets all of
     * them, and only destroy empties the list. Duplicates are kept as given.
     */
    private val fonts = ArrayList<SPFontInfo>()

    override fun attachPlayerManager(playerManager: IPlayerManager) {
        player = playerManager
        // Replays fonts that were registered before this player was attached.
        if (fonts.isNotEmpty()) playerManager.registerFonts(fonts)
    }

    override fun detach() {
        player = null
    }

    override fun destroy() {
        detach()
        fonts.clear()
    }

    override fun setMelleZaConfig(staticElements: List<IStaticElement>?, triggerBean: TriggerBean?) {
        // Without a player the slots are dropped, not queued, so a caller must set them again
        // after attaching.
        val p = player ?: return
        staticElements?.forEachIndexed { index, element ->
            val path = mediaPath(element) ?: return@forEachIndexed
            // Video slots are not replaced here; getVideoSegmentParams answers them instead.
            if (isVideo(path)) return@forEachIndexed
            // For example, a slot whose layer id is "7" goes to engine layer 7, and the third slot
            // with layer id "img" goes to layer 3.
            p.replaceImage(engineLayerId(element, index), path, "image", null)
        }
    }

    override fun setBgMusicConfig(config: IMusicConfig?) {
        val p = player ?: return
        val path = config?.filePath ?: return
        // A negative layer id in the config means none was given, so the player is asked for the
        // layer found by MUSIC_ENGINE.
        val layerId = config.getLayerId().takeIf { it >= 0 } ?: p.findEngineLayerId(MUSIC_ENGINE)
        p.replaceRes(SPAudioParam().apply {
            this.layerId = layerId
            resPath = path
            resType = "audio"
        })
    }

    override fun getVideoSegmentParams(
        staticElements: List<IStaticElement>?,
        triggerBean: TriggerBean?
    ): Map<String, SPVideoParam>? {
        val map = HashMap<String, SPVideoParam>()
        staticElements?.forEachIndexed { index, element ->
            mediaPath(element)?.takeIf { isVideo(it) }?.let {
                map[engineLayerId(element, index).toString()] = SPVideoParam(it)
            }
        }
        // Answers null rather than an empty map when no slot holds a video, which includes a null
        // list.
        return map.ifEmpty { null }
    }

    override fun registerDefaultTypeFace(infoList: List<SPFontInfo>) {
        // The fonts are stored even when no player is attached, so that attachPlayerManager can
        // register them later.
        fonts.addAll(infoList)
        player?.registerFonts(infoList)
    }

    override fun renderFrameBitmap(time: Long) {}
    override fun setAeTypeface(typeface: ITypeface?) {}
    override fun setAeTypefaces(typefaces: List<ITypeface>?) {}
    override fun setStickerView(stickerViews: List<IStickerView>) {}
    override fun setAeTextConfig(layers: List<ILayer>?, triggerBean: TriggerBean?) {}
    override fun setDynamicTextView(dynamicTexts: List<IDynamicTextView>) {}
    override fun setDyTextConfig(dyTextConfigs: List<IDynamicTextConfig>) {}

    companion object {
        const val MUSIC_ENGINE = 4
        /**
         * Lower-case extensions matched by isVideo. Any other extension, or none at all, counts as
         * an image.
         */
        private val VIDEO_EXT = setOf("mp4", "mov", "3gp", "mkv", "webm", "avi")

        /** The media of a slot: its effect copy, else its target copy, else the picked file. */
        fun mediaPath(element: IStaticElement): String? =
            ((element as? StaticElement)?.localImageEffectPath ?: element.localImageTargetPath ?: element.localImageSrcPath)
                ?.takeIf { it.isNotEmpty() }

        /**
         * toIntOrNull rejects ids with spaces, such as " 7", so they fall back to the position. A
         * negative id such as "-2" parses and is used as it is.
         */
        fun engineLayerId(element: IStaticElement, index: Int): Int =
            element.layer.getId().toIntOrNull() ?: (index + 1)

        /**
         * Only the text after the last dot counts. "clip.MP4" is a video, "clip.mp4.jpg" is not,
         * and a path with no dot is treated as an image.
         */
        fun isVideo(path: String): Boolean = File(path).extension.lowercase() in VIDEO_EXT
    }
}
