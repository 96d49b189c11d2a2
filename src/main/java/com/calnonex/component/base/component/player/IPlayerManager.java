/*
 * Declares the control surface of a slide template player: set-up and resource loading, playback
 * and seeking, replacement of layer images and resources, overlay views such as stickers and
 * texts, and export. Progress reaches the caller only through the preview and export callbacks,
 * both of which may be set to null. Many calls address a layer by engine type or layer id rather
 * than by object.
 */
package com.calnonex.component.base.component.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.calnonex.component.base.component.music.IMusicConfig;
import com.calnonex.component.base.component.static_edit.IStaticElement;
import com.calnonex.component.base.component.static_edit.TriggerBean;
import com.calnonex.component.base.component.static_edit.icellview.ILayer;
import com.calnonex.component.base.component.sticker.IStickerView;
import com.calnonex.component.base.component.text.IAeTextView;
import com.calnonex.component.base.component.text.IDynamicTextConfig;
import com.calnonex.component.base.component.text.IDynamicTextView;
import com.cydelor.slideplayersdk.bean.SPFontInfo;
import com.cydelor.slideplayersdk.bean.SlideInfo;
import com.cydelor.slideplayersdk.param.SPResParam;

import java.util.List;

import slidelistener.FrameCallback;

/**
 * Preview and export of a video template; implemented by the slide player's PlayerManager.
 */
public interface IPlayerManager {
    void init(Context context);
    void setPlayerView(IPlayerView view);
    Point getSlideResolution();
    int getStatus();
    long getSlideDuration();
    @Nullable SlideInfo getSlideInfo();
    int getSlideInfoHeight();
    int getSlideInfoWidth();
    /**
     * Three watermark sources, bitmap, drawable or resource id; the first two accept null.
     */
    void setWatermark(@Nullable Bitmap bitmap);
    void setWatermark(@Nullable Drawable drawable);
    void setWatermark(int resId);
    void setWatermarkRect(RectF rect);
    /**
     * Layers are addressed by engine type; a null rect is allowed.
     */
    void setLayerDrawArea(int engineType, @Nullable RectF rectf);
    void setLayerVisible(int engineType, boolean visible);
    void destroyPreviewCondition();
    void setMelleZaConfig(@Nullable List<? extends IStaticElement> elements, @Nullable TriggerBean newTriggerBean);
    void setAutoPlay(boolean autoPlay);
    void prepare(long time);
    void setLoop(boolean loop);
    void startPreview();
    void stopPreview();
    /**
     * holdSeek takes its flag apart from seekTo, whose seconds may be null.
     */
    void holdSeek(boolean holding);
    /**
     * Seconds as a nullable Float, unlike the long time taken by prepare and getFrameImageAsync.
     */
    void seekTo(@Nullable Float seconds);
    void seekToAeText(ILayer layer);
    void releaseCodec();
    void onDestroy();
    void onSlideViewResume();
    void onSlideViewPause();
    void setSoundOff(boolean soundOff);
    void setSlideResolution(Point targetResolution);
    void setLogLevel(int loglevel);
    String getTextExportDir();
    void setTempExportDir(String path);
    void loadRes(String resPath, String fileName, boolean isLoadAudioSrc);
    @Nullable IAeTextView getCurrentAeTextView(ILayer layer);
    void updateAeTextView(String aetext, ILayer layer);
    /**
     * The frame is delivered to the FrameCallback rather than returned.
     */
    void getFrameImageAsync(long time, FrameCallback callback);
    void setPreviewCallback(@Nullable IPreviewCallback callback);
    void startExport(String targetPath);
    /**
     * Two ways to replace a resource: by id with a new path and type, both nullable, or with a
     * whole SPResParam.
     */
    void replaceRes(int resId, @Nullable String newResPath, @Nullable String replaceType);
    void replaceRes(SPResParam newResParam);
    void replaceImage(int resId, @Nullable String newResPath, @Nullable String replaceType, @Nullable RectF rectf);
    void replaceExtraImage(int layerId, Bitmap bitmap, @Nullable RectF replaceImageLayerInSizeRangeRect);
    /**
     * findEngineLayerId returns a plain int while registerLayerId returns a nullable Integer, so
     * only the registration can report that no id was given.
     */
    int findEngineLayerId(int engineType);
    @Nullable Integer registerLayerId(int engineType);
    void registerFont(SPFontInfo res);
    void registerFonts(List<SPFontInfo> res);
    void onPlayControllerPause();
    void onPlayControllerResume();
    void onPlayControllerDestroy();
    /**
     * Export results arrive through this callback; passing null is allowed.
     */
    void setExportCallback(@Nullable IExportCallback callback);
    void cancelExport();
    void setDecodeDisableMediaCodec(boolean disable);
    void setBgMusicConfig(@Nullable IMusicConfig musicConfig);
    void setMelleZaContainer(ViewGroup containerView);
    /**
     * Both view lists use wildcards, so lists of any subtype of the view interfaces can be passed.
     */
    void setStickerView(List<? extends IStickerView> stickerViews);
    void setDynamicTextView(List<? extends IDynamicTextView> dynamicTexts);
    void setDyTextConfigs(List<? extends IDynamicTextConfig> textElements);
    boolean isSeeking();
}
