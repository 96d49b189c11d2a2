package com.calnonex.component.melleza

import android.content.Context
import android.graphics.Bitmap
import bitmaputil.SizedBitmapLoader
import com.calnonex.component.base.component.res.bean.ResType
import com.calnonex.res.component.ResourcePaths

/**
 * Loads and recycles the layer bitmaps of a static template.
 */
object BitmapLoader {
    /**
     * A mutable copy of the image at path (a file, or an asset path); null when there is none.
     */
    @JvmStatic
    fun load(context: Context, path: String?): Bitmap? = SizedBitmapLoader.load(context, path, true)

    @JvmStatic
    fun loadBitmap(context: Context, path: String?): Bitmap? = load(context, path)

    @JvmStatic
    fun recycle(vararg bitmaps: Bitmap?) = SizedBitmapLoader.recycle(*bitmaps)

    /** The names of the fonts the resource component downloaded in this run. */
    private val fontList = mutableListOf<String>()

    @JvmStatic
    fun getFontList(): MutableList<String> = fontList

    /** The folder the resource component unpacks downloaded fonts into. */
    @JvmStatic
    fun getFontDir(): String = ResourcePaths.getBasePath() + ResType.FONT.id
}
