package com.calnonex.component.base.component.static_edit

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import com.calnonex.component.base.component.ILayerCellView
import com.calnonex.component.base.component.static_edit.icellview.ILayer

interface IStaticCellView : ILayerCellView {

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

    val layer: ILayer

    var isNeedShowMask: Boolean

    fun displayFloatRes()

    /**
     * 拾色器选中后，需要将当前的所有设为原始素材，重新执行一次拾色器的算法
     */
    fun recoverBitmap()

    fun releaseBitmap()

    fun onDelete()
}
