package com.calnonex.component.base.component.static_edit

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import com.calnonex.component.base.component.ILayerCellView
import com.calnonex.component.base.component.static_edit.icellview.ILayer

interface IStaticCellView : ILayerCellView {

    val layerId: String

    /** CellTypeEnum.viewType of this cell. */
    val viewType: String

    val rootPath: String

    var maskImgPath: String?

    var strokeImgPath: String?

    var engineImgPath: String?

    fun getImageLayerBitmap(width: Int): Bitmap?

    val context: Context

    var staticElement: IStaticElement?

    var frontBitmap: Bitmap?

    var frontBitmapPath: String?

    var strokeBitmap: Bitmap?

    var p2Bitmap: Bitmap?

    val isViewFilled: Boolean

    /** Whether the user may put a picture of their own into the layer. */
    val isEditable: Boolean
        get() = staticElement?.let { it.editbale == 1 } ?: (layer.editable == 1)

    val isBlend: Boolean

    var hasFace: Boolean

    val strokeImageView: View

    val frontStaticImageView: View

    /**
     * The ID list is mutable. imgTypeLayerViews is a read-only list that can only be replaced as a
     * whole.
     */
    var imgTypeLayerIds: MutableList<String>

    var imgTypeLayerViews: List<IStaticCellView>

    /**
     * Both translation lists are mutable, but neither property can be reassigned.
     */
    val translationTypeLayerIds: MutableList<String>

    val translationTypeLayerViews: MutableList<IStaticCellView>

    /**
     * maskBitmapPath is read-only, unlike maskImgPath above.
     */
    val maskBitmapPath: String?

    val uerInputBmp: Bitmap?

    /** The layer's picture: the photo put into it (a cell may keep it filtered). */
    val p2_1Bitmap: Bitmap?
        get() = uerInputBmp

    /** The cutout mask held in memory; cells keep theirs as a file (maskBitmapPath). */
    val maskBitmap: Bitmap?
        get() = null

    /** The view that shows the layer's cutout mask, where the cell has one. */
    val maskImageView: ImageView?
        get() = null

    val layer: ILayer

    var isNeedShowMask: Boolean

    fun displayFloatRes()

    /**
     * 拾色器选中后，需要将当前的所有设为原始素材，重新执行一次拾色器的算法
     */
    fun recoverBitmap()

    fun releaseBitmap()

    fun releaseElement()

    fun onDelete()

    /** Whether the subject of the layer was cut out: marked so, or a mask was saved for it. */
    fun isSegmentDone(): Boolean

    fun setSegmented(segmented: Boolean)

    /** Lets the cell take touches, to move and scale its picture. */
    fun enableTouch() {
        (this as? View)?.isEnabled = true
    }

    /**
     * The outline the stroke panel starts from on this cell: its style (StrokeType's value: 0 none,
     * 1 the template's own, 2-4 S01-S03), width and colour or texture. A cell starts without one.
     */
    val strokeType: Int
        get() = 0

    val strokeWidth: Float
        get() = 10f

    val strokeResource: String?
        get() = null
}
