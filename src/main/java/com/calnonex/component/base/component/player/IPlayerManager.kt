package com.calnonex.component.base.component.player

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import com.calnonex.component.base.component.music.IMusicConfig
import com.calnonex.component.base.component.static_edit.IStaticElement
import com.calnonex.component.base.component.static_edit.TriggerBean
import com.calnonex.component.base.component.static_edit.icellview.ILayer
import com.calnonex.component.base.component.sticker.IStickerView
import com.calnonex.component.base.component.text.IAeTextView
import com.calnonex.component.base.component.text.IDynamicTextConfig
import com.calnonex.component.base.component.text.IDynamicTextView
import com.cydelor.slideplayersdk.bean.SPFontInfo
import com.cydelor.slideplayersdk.bean.SlideInfo
import com.cydelor.slideplayersdk.param.SPResParam
import slidelistener.FrameCallback

/**
 * Preview and export of a video template; implemented by the slide player's PlayerManager.
 */
interface IPlayerManager {
    fun init(context: Context)
    fun setPlayerView(view: IPlayerView)
    fun getSlideResolution(): Point
    fun getStatus(): Int
    fun getSlideDuration(): Long
    fun getSlideInfo(): SlideInfo?
    fun getSlideInfoHeight(): Int
    fun getSlideInfoWidth(): Int
    fun setWatermark(m: Bitmap?)
    fun setWatermark(drawable: Drawable?)
    fun setWatermark(resId: Int)
    fun setWatermarkRect(rect: RectF)
    fun setLayerDrawArea(engineType: Int, rectf: RectF?)
    fun setLayerVisible(engineType: Int, visible: Boolean)
    fun destroyPreviewCondition()
    fun setMelleZaConfig(elements: List<IStaticElement>?, newTriggerBean: TriggerBean?)
    fun setAutoPlay(autoPlay: Boolean)
    fun prepare(time: Long)
    fun setLoop(loop: Boolean)
    fun startPreview()
    fun stopPreview()
    fun holdSeek(holding: Boolean)
    fun seekTo(seconds: Float?)
    fun seekToAeText(layer: ILayer)
    fun releaseCodec()
    fun onDestroy()
    fun onSlideViewResume()
    fun onSlideViewPause()
    fun setSoundOff(soundOff: Boolean)
    fun setSlideResolution(targetResolution: Point)
    fun setLogLevel(loglevel: Int)
    fun getTextExportDir(): String
    fun setTempExportDir(path: String)
    fun loadRes(resPath: String, fileName: String, isLoadAudioSrc: Boolean)
    fun getCurrentAeTextView(layer: ILayer): IAeTextView?
    fun updateAeTextView(aetext: String, layer: ILayer)
    fun getFrameImageAsync(time: Long, callback: FrameCallback)
    fun setPreviewCallback(callback: IPreviewCallback?)
    fun startExport(targetPath: String)
    fun replaceRes(resId: Int, newResPath: String?, replaceType: String?)
    fun replaceRes(newResParam: SPResParam)
    fun replaceImage(resId: Int, newResPath: String?, replaceType: String?, rectf: RectF?)
    fun replaceExtraImage(layerId: Int, bitmap: Bitmap, replaceImageLayerInSizeRangeRect: RectF?)
    fun findEngineLayerId(engineType: Int): Int
    fun registerLayerId(engineType: Int): Int?
    fun registerFont(res: SPFontInfo)
    fun registerFonts(res: List<SPFontInfo>)
    fun onPlayControllerPause()
    fun onPlayControllerResume()
    fun onPlayControllerDestroy()
    fun setExportCallback(callback: IExportCallback?)
    fun cancelExport()
    fun setDecodeDisableMediaCodec(disable: Boolean)
    fun setBgMusicConfig(musicConfig: IMusicConfig?)
    fun setMelleZaContainer(containerView: ViewGroup)
    fun setStickerView(stickerViews: List<IStickerView>)
    fun setDynamicTextView(dynamicTexts: List<IDynamicTextView>)
    fun setDyTextConfigs(textElements: List<IDynamicTextConfig>)
    fun isSeeking(): Boolean
}
