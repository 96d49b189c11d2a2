package com.calnonex.component.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import android.content.Context;
import pool.BmpPool;
import com.cydelor.storagesdk.StorageProvider;
import com.calnonex.component.base.component.beauty.IBeautyComponent;
import com.calnonex.component.base.component.blur.IBlurComponent;
import com.calnonex.component.base.component.dispersion.IDispersionComponent;
import com.calnonex.component.base.component.filter.IFilterComponent;
import com.calnonex.component.base.component.makeup.IMakeupComponent;
import com.calnonex.component.base.component.multiexp.IMultiExpComponent;
import com.calnonex.component.base.component.music.IMusicComponent;
import com.calnonex.component.base.component.neon.INeonComponent;
import com.calnonex.component.base.component.player.IPlayerComponent;
import com.calnonex.component.base.component.res.IResComponent;
import com.calnonex.component.base.component.retro.IRetroComponent;
import com.calnonex.component.base.component.segment.ISegmentComponent;
import com.calnonex.component.base.component.sketch.ISketchComponent;
import com.calnonex.component.base.component.splitcolors.ISplitColorsComponent;
import com.calnonex.component.base.component.static_edit.IMelleZaComponent;
import com.calnonex.component.base.component.sticker.IStickerComponent;
import com.calnonex.component.base.component.stroke.IStrokeComponent;
import com.calnonex.component.base.component.text.IDynamicTextComponent;
import com.calnonex.component.base.component.transformation.ITransformComponent;
import defaults.BeautyComponentStub;
import defaults.BlurComponentStub;
import app.melleza.DynamicTextComponentStub;
import app.melleza.EmptyMelleZaComponent;
import defaults.FilterComponentStub;
import defaults.MultiExpComponentStub;
import defaults.MusicComponentStub;
import defaults.PlayerComponentStub;
import defaults.ResComponentStub;
import app.melleza.SegmentComponentStub;
import app.melleza.SplitColorsComponentStub;
import app.melleza.StickerComponentStub;
import app.melleza.StrokeComponentStub;
import app.melleza.TransformComponentStub;
import java.io.File;
import java.io.File;

/**
 * Single shared instance reached through instance (or getInstance()); the constructor is private.
 * A Java class, so that callers may use both the getters and the property form of its components.
 */
public class ComponentFactory {
    public static final ComponentFactory instance = new ComponentFactory();

    public static ComponentFactory getInstance() {
        return instance;
    }

    public static ComponentFactory instant() {
        return instance;
    }

    /** True once initFactory has run. */
    public boolean isCreated() {
        return isInitialized();
    }

    /** The components' shared bitmap cache, emptied by clearCache. */
    public interface CacheComponent {
        void clearCache();
    }

    public CacheComponent getCacheComponent() {
        return () -> getBitmapPool().clearMemory();
    }

    private ComponentFactory() {
    }

    /**
     * Reading this before initFactory throws IllegalStateException. Use isInitialized to check
     * first.
     */
    private BmpPool bitmapPool;

    public BmpPool getBitmapPool() {
        if (bitmapPool == null) throw new IllegalStateException("ComponentFactory.initFactory has not run");
        return bitmapPool;
    }

    public void setBitmapPool(BmpPool bitmapPool) {
        this.bitmapPool = bitmapPool;
    }

    /*
     * Getters with a stub fallback never return null. Assigning null makes the next read create a
     * fresh stub. Retro, neon, sketch, dispersion and makeup have no fallback and stay null until
     * they are set. The sticker component has no public setter: callers only ever get the stub.
     */
    private ISplitColorsComponent splitColorsComponent;

    public ISplitColorsComponent getSplitColorsComponent() {
        if (splitColorsComponent == null) {
            splitColorsComponent = new SplitColorsComponentStub();
        }
        return splitColorsComponent;
    }

    public void setSplitColorsComponent(ISplitColorsComponent splitColorsComponent) {
        this.splitColorsComponent = splitColorsComponent;
    }

    private IBlurComponent blurComponent;

    public IBlurComponent getBlurComponent() {
        if (blurComponent == null) {
            blurComponent = new BlurComponentStub();
        }
        return blurComponent;
    }

    public void setBlurComponent(IBlurComponent blurComponent) {
        this.blurComponent = blurComponent;
    }

    private IMultiExpComponent multiExpComponent;

    public IMultiExpComponent getMultiExpComponent() {
        if (multiExpComponent == null) {
            multiExpComponent = new MultiExpComponentStub();
        }
        return multiExpComponent;
    }

    public void setMultiExpComponent(IMultiExpComponent multiExpComponent) {
        this.multiExpComponent = multiExpComponent;
    }

    private IRetroComponent retroComponent;

    public IRetroComponent getRetroComponent() {
        return retroComponent;
    }

    public void setRetroComponent(IRetroComponent retroComponent) {
        this.retroComponent = retroComponent;
    }

    private INeonComponent neonComponent;

    public INeonComponent getNeonComponent() {
        return neonComponent;
    }

    public void setNeonComponent(INeonComponent neonComponent) {
        this.neonComponent = neonComponent;
    }

    private ISketchComponent sketchComponent;

    public ISketchComponent getSketchComponent() {
        return sketchComponent;
    }

    public void setSketchComponent(ISketchComponent sketchComponent) {
        this.sketchComponent = sketchComponent;
    }

    private IStrokeComponent strokeComponent;

    public IStrokeComponent getStrokeComponent() {
        if (strokeComponent == null) {
            strokeComponent = new StrokeComponentStub();
        }
        return strokeComponent;
    }

    public void setStrokeComponent(IStrokeComponent strokeComponent) {
        this.strokeComponent = strokeComponent;
    }

    private IFilterComponent filterComponent;

    public IFilterComponent getFilterComponent() {
        if (filterComponent == null) {
            filterComponent = new FilterComponentStub();
        }
        return filterComponent;
    }

    public void setFilterComponent(IFilterComponent filterComponent) {
        this.filterComponent = filterComponent;
    }

    private IDispersionComponent dispersionComponent;

    public IDispersionComponent getDispersionComponent() {
        return dispersionComponent;
    }

    public void setDispersionComponent(IDispersionComponent dispersionComponent) {
        this.dispersionComponent = dispersionComponent;
    }

    private ISegmentComponent segmentComponent;

    public ISegmentComponent getSegmentComponent() {
        if (segmentComponent == null) {
            segmentComponent = new SegmentComponentStub();
        }
        return segmentComponent;
    }

    public void setSegmentComponent(ISegmentComponent segmentComponent) {
        this.segmentComponent = segmentComponent;
    }

    private IMelleZaComponent melleZaComponent;

    public IMelleZaComponent getMelleZaComponent() {
        if (melleZaComponent == null) {
            melleZaComponent = new EmptyMelleZaComponent();
        }
        return melleZaComponent;
    }

    public void setMelleZaComponent(IMelleZaComponent melleZaComponent) {
        this.melleZaComponent = melleZaComponent;
    }

    private IStickerComponent stickerComponent;

    public IStickerComponent getStickerComponent() {
        if (stickerComponent == null) {
            stickerComponent = new StickerComponentStub();
        }
        return stickerComponent;
    }

    private void setStickerComponent(IStickerComponent stickerComponent) {
        this.stickerComponent = stickerComponent;
    }

    private IMusicComponent musicComponent;

    public IMusicComponent getMusicComponent() {
        if (musicComponent == null) {
            musicComponent = new MusicComponentStub();
        }
        return musicComponent;
    }

    public void setMusicComponent(IMusicComponent musicComponent) {
        this.musicComponent = musicComponent;
    }

    private IDynamicTextComponent dynamicTextComponent;

    public IDynamicTextComponent getDynamicTextComponent() {
        if (dynamicTextComponent == null) {
            dynamicTextComponent = new DynamicTextComponentStub();
        }
        return dynamicTextComponent;
    }

    public void setDynamicTextComponent(IDynamicTextComponent dynamicTextComponent) {
        this.dynamicTextComponent = dynamicTextComponent;
    }

    private IPlayerComponent playerComponent;

    public IPlayerComponent getPlayerComponent() {
        if (playerComponent == null) {
            playerComponent = new PlayerComponentStub();
        }
        return playerComponent;
    }

    public void setPlayerComponent(IPlayerComponent playerComponent) {
        this.playerComponent = playerComponent;
    }

    private ITransformComponent transformComponent;

    public ITransformComponent getTransformComponent() {
        if (transformComponent == null) {
            transformComponent = new TransformComponentStub(null);
        }
        return transformComponent;
    }

    public void setTransformComponent(ITransformComponent transformComponent) {
        this.transformComponent = transformComponent;
    }

    private IMakeupComponent makeupComponent;

    public IMakeupComponent getMakeupComponent() {
        return makeupComponent;
    }

    public void setMakeupComponent(IMakeupComponent makeupComponent) {
        this.makeupComponent = makeupComponent;
    }

    private IBeautyComponent beautyComponent;

    public IBeautyComponent getBeautyComponent() {
        if (beautyComponent == null) {
            beautyComponent = new BeautyComponentStub();
        }
        return beautyComponent;
    }

    public void setBeautyComponent(IBeautyComponent beautyComponent) {
        this.beautyComponent = beautyComponent;
    }

    private IResComponent resComponent;

    public IResComponent getResComponent() {
        if (resComponent == null) {
            resComponent = new ResComponentStub();
        }
        return resComponent;
    }

    public void setResComponent(IResComponent resComponent) {
        this.resComponent = resComponent;
    }

    /**
     * Holds the application context, so no Activity is retained by this singleton.
     */
    private Context context;

    public void initFactory(Context context) {
        this.context = context.getApplicationContext();
        StorageProvider.INSTANCE.init(context);
        final Context app = this.context;
        if (app != null) {
            bitmapPool = BmpPool.get(context);
            // The directory creation and storage migration run later on the main thread. They are
            // not finished when initFactory returns, so callers cannot assume the edit directory
            // exists yet.
            new Handler(Looper.getMainLooper()).post(() -> {
                File edit = new File(app.getFilesDir().getAbsolutePath() + "/edit/");
                if (!edit.exists()) {
                    edit.mkdirs();
                }
                // Runs only after the edit directory check above.
                StorageProvider.INSTANCE.getStorage("app_data").migrateWithoutClear("app_data");
            });
        }
    }

    /**
     * True once initFactory has run. It says nothing about whether the posted work has finished.
     */
    public boolean isInitialized() {
        return bitmapPool != null;
    }
}
