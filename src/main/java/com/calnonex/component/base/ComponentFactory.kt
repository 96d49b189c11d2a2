/*
 * Holds one shared set of editing components, each behind an interface, together with the shared
 * bitmap pool. Most component properties create a default stub on first read if nothing was
 * assigned, so readers get a non-null object. Retro, neon, sketch, dispersion and makeup have no
 * such fallback and stay null until assigned. initFactory must run before bitmapPool is read,
 * because that lateinit field is set only there; isInitialized reports whether this has happened.
 */
package com.calnonex.component.base

import android.content.Context
import pool.BmpPool
import com.cydelor.storagesdk.StorageProvider
import com.calnonex.component.base.component.beauty.IBeautyComponent
import com.calnonex.component.base.component.blur.IBlurComponent
import com.calnonex.component.base.component.dispersion.IDispersionComponent
import com.calnonex.component.base.component.filter.IFilterComponent
import com.calnonex.component.base.component.makeup.IMakeupComponent
import com.calnonex.component.base.component.multiexp.IMultiExpComponent
import com.calnonex.component.base.component.music.IMusicComponent
import com.calnonex.component.base.component.neon.INeonComponent
import com.calnonex.component.base.component.player.IPlayerComponent
import com.calnonex.component.base.component.res.IResComponent
import com.calnonex.component.base.component.retro.IRetroComponent
import com.calnonex.component.base.component.segment.ISegmentComponent
import com.calnonex.component.base.component.sketch.ISketchComponent
import com.calnonex.component.base.component.splitcolors.ISplitColorsComponent
import com.calnonex.component.base.component.static_edit.IMelleZaComponent
import com.calnonex.component.base.component.sticker.IStickerComponent
import com.calnonex.component.base.component.stroke.IStrokeComponent
import com.calnonex.component.base.component.text.IDynamicTextComponent
import com.calnonex.component.base.component.transformation.ITransformComponent
import defaults.BeautyComponentStub
import defaults.BlurComponentStub
import app.melleza.DynamicTextComponentStub
import app.melleza.EmptyMelleZaComponent
import defaults.FilterComponentStub
import defaults.MultiExpComponentStub
import defaults.MusicComponentStub
import defaults.PlayerComponentStub
import defaults.ResComponentStub
import app.melleza.SegmentComponentStub
import app.melleza.SplitColorsComponentStub
import app.melleza.StickerComponentStub
import app.melleza.StrokeComponentStub
import app.melleza.TransformComponentStub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

class ComponentFactory private constructor() {
    /**
     * Reading this before initFactory assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var bitmapPool: BmpPool

    /**
     * The getter pattern repeated below replaces a null backing field with a new stub on read, so
     * assigning null resets the property to a fresh stub at the next read instead of leaving it
     * null.
     */
    var splitColorsComponent: ISplitColorsComponent? = null
        get() {
            if (field == null){
                field = SplitColorsComponentStub()
            }
            return field
        }

    var blurComponent: IBlurComponent? = null
        get() {
            if (field == null) {
                field = BlurComponentStub()
            }
            return field
        }

    var multiExpComponent: IMultiExpComponent? = null
        get() {
            if (field == null) {
                field = MultiExpComponentStub()
            }
            return field
        }

    /**
     * Has no fallback, so it stays null until a caller assigns an implementation, and readers must
     * handle null.
     */
    var retroComponent: IRetroComponent? = null

    var neonComponent: INeonComponent? = null

    var sketchComponent: ISketchComponent? = null

    var strokeComponent: IStrokeComponent? = null
        get() {
            if (field == null) {
                field = StrokeComponentStub()
            }
            return field
        }

    var filterComponent: IFilterComponent? = null
        get() {
            if (field == null) {
                field = FilterComponentStub()
            }
            return field
        }

    var dispersionComponent: IDispersionComponent? = null

    var segmentComponent: ISegmentComponent? = null
        get() {
            if (field == null) {
                field = SegmentComponentStub()
            }
            return field
        }

    var melleZaComponent: IMelleZaComponent? = null
        get() {
            if (field == null) {
                field = EmptyMelleZaComponent()
            }
            return field
        }

    var stickerComponent: IStickerComponent? = null
        get() {
            if (field == null) {
                field = StickerComponentStub()
            }
            return field
        }
        /**
         * Outside callers cannot assign this, so they receive the getter's stub unless this class
         * assigns something else.
         */
        private set

    var musicComponent: IMusicComponent? = null
        get() {
            if (field == null) {
                field = MusicComponentStub()
            }
            return field
        }

    var dynamicTextComponent: IDynamicTextComponent? = null
        get() {
            if (field == null) {
                field = DynamicTextComponentStub()
            }
            return field
        }

    var playerComponent: IPlayerComponent? = null
        get() {
            if (field == null) {
                field = PlayerComponentStub()
            }
            return field
        }

    var transformComponent: ITransformComponent? = null
        get() {
            if (field == null) {
                field = TransformComponentStub(null)
            }
            return field
        }

    var makeupComponent: IMakeupComponent? = null

    var beautyComponent: IBeautyComponent? = null
        get() {
            if (field == null) {
                field = BeautyComponentStub()
            }
            return field
        }

    var resComponent: IResComponent? = null
        get() {
            if (field == null) {
                field = ResComponentStub()
            }
            return field
        }

    /**
     * Holds the application context rather than the caller's context, so the long-lived singleton
     * does not keep an Activity alive.
     */
    private var context: Context? = null

    companion object {
        /**
         * Created eagerly when the companion initializes; because the constructor is private, this
         * is the only instance the class makes.
         */
        private var INSTANCE = ComponentFactory()
        val instance get() = INSTANCE
    }

    /**
     * Stores the application context, initializes StorageProvider and creates the bitmap pool at
     * once, then launches main-thread work that creates the edit directory and migrates the
     * app_data storage. The launched part runs after this method returns, so callers cannot assume
     * the directory or the migration is ready yet.
     */
    fun initFactory(context: Context) {
        this.context = context.applicationContext
        StorageProvider.init(context)
        this.context?.let {
            bitmapPool =  BmpPool.get(context)
            CoroutineScope(Dispatchers.Main).launch {
                // mkdirs also creates missing parent folders, and the exists check skips this work
                // on later launches.
                File("${it.filesDir.absolutePath}/edit/").run {
                    if (!exists()) {
                        mkdirs()
                    }
                }
                // Runs in the same coroutine after the directory step, so the two always happen in
                // that order.
                StorageProvider.getStorage("app_data").migrateWithoutClear("app_data")
            }
        }
    }

    fun isInitialized(): Boolean {
        // Becomes true once initFactory has assigned bitmapPool; check it before reading that
        // lateinit field.
        return ::bitmapPool.isInitialized
    }
}
