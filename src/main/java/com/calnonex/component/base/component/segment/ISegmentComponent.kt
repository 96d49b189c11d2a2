/*
 * Declares a segmentation component that also holds a bitmap pool. It offers two ways in: a
 * view-driven flow around SegmentView, and WithoutUI calls that deliver bitmaps and a
 * FaceFusionResult2 through a lambda instead of a return value. The view flow has setters for
 * config, callback and listener, the doSegment overloads, face stepping with nextSetup and
 * preSetup, and saveSegmentEdit or cancelSegmentEdit to keep or drop edits.
 */
package com.calnonex.component.base.component.segment

import android.content.Context
import android.graphics.Bitmap
import com.cydelor.facesegment.FaceSegmentView.FaceSegmentListener
import com.cydelor.facesegment.SegmentView
import com.calnonex.component.base.BitmapPoolHolder
import facefusion.FaceFusionResult2

interface ISegmentComponent : BitmapPoolHolder {
    /** Cuts the subject out of [sourceBitmap]; [block] gets the cut-out subject and its mask. */
    fun segmentManual(context: Context, sourceBitmap: Bitmap, color: Int, block: (Bitmap?, Bitmap?) -> Unit) {
        // This is the only member with a body. It calls simpleSegmentWithoutUI with color in the
        // faceId position, KSizeLevel.NONE, ksize 0 and smoothing off. From the four-value result
        // it passes on only the first two bitmaps, dropping the third bitmap and the
        // FaceFusionResult2.
        simpleSegmentWithoutUI(context, sourceBitmap, color, KSizeLevel.NONE, 0, false) { fore, mask, _, _ -> block(fore, mask) }
    }

    /**
     * 是否使能云端
     */
    fun useCloudAlgorithm(enable: Boolean)

    /**
     * 显示点击区域一定范围内的透明度
     */
    fun showPaintSize(enable: Boolean)

    /**
     * 设置segment 结果的监听器
     */
    fun setSegmentCallback(config: ISegmentCallback?)

    /**
     * Unlike setSegmentCallback, this takes a non-null config.
     */
    fun setSegmentConfig(config: ISegmentConfig)

    /**
     * 获取人脸识别的实例
     */
    fun getSegmentView(): SegmentView?

    fun doSegment(bitmap: Bitmap)

    /**
     * This overload takes a mask bitmap along with the source; the third overload takes a
     * KSizeLevel instead.
     */
    fun doSegment(bitmap: Bitmap, mask: Bitmap)

    fun showMask(source: Bitmap, mask: Bitmap, result: Bitmap)

    /**
     * 显示分割结果
     */
    fun displayResult(enable: Boolean)

    /**
     * 改变编辑模式
     */
    fun changeEditMode(enable: Boolean)

    /**
     * 设置画笔的大小
     */
    fun setSegmentSize(ratio: Float)

    /**
     * 切换到下一个
     */
    fun nextSetup()

    /**
     * 切换到上一个
     */
    fun preSetup()

    /**
     * 人物分割是否可以切换至下一个人脸
     */
    fun isNextSetupEnable(): Boolean

    /**
     * 人物分割是否可以切换至上一个人脸
     */
    fun isPreSetupEnable(): Boolean

    fun setFaceSegmentListener(listener: FaceSegmentListener)

    fun clearRes()

    /**
     * Entries of the returned array may be null, so check each one before use.
     */
    fun getSegmentResult(): Array<Bitmap?>

    /**
     * 触发人脸segment和mask 算法
     */
    fun doSegment(bitmap: Bitmap, level: KSizeLevel)

    /**
     * Computes an Int from the bitmap and a KSizeLevel; the level-taking WithoutUI calls accept a
     * level together with an Int ksize.
     */
    fun getSmoothBlurKsize(sourceBitmap: Bitmap, level: KSizeLevel): Int

    /**
     * block gets three nullable bitmaps and a nullable FaceFusionResult2; segmentManual reads the
     * first two as foreground and mask.
     */
    fun simpleSegmentWithoutUI(
        context: Context,
        sourceBitmap: Bitmap,
        faceId: Int,
        level: KSizeLevel,
        ksize: Int,
        smoothEnable: Boolean,
        block: (Bitmap?, Bitmap?, Bitmap?, FaceFusionResult2?) -> Unit
    )

    /**
     * 简单的人脸分割没有UI
     */
    fun simpleFaceSegmentWithoutUI(
        context: Context,
        sourceBitmap: Bitmap,
        faceId: Int,
        flipHorizontal: Boolean,
        smoothEnable: Boolean,
        block: (Bitmap?, Bitmap?, FaceFusionResult2?) -> Unit
    )

    /**
     * 人物重新调整分割
     */
    fun simpleRoiFaceSegmentWithoutUI(
        context: Context,
        sourceBitmap: Bitmap,
        faceId: Int,
        flipHorizontal: Boolean,
        smoothEnable: Boolean,
        block: (Bitmap?, Bitmap?, FaceFusionResult2?) -> Unit
    )

    /**
     * 简单的局部分割没有UI
     */
    fun simpleRoiSegmentWithoutUI(
        context: Context,
        sourceBitmap: Bitmap,
        faceId: Int,
        level: KSizeLevel,
        ksize: Int,
        smoothEnable: Boolean,
        block: (Bitmap?, Bitmap?, Bitmap?, FaceFusionResult2?) -> Unit
    )


    /**
     * 简单的衣服分割没有UI
     */
    fun simpleClothesSegmentWithoutUI(
        context: Context,
        sourceBitmap: Bitmap,
        faceId: Int,
        smoothEnable: Boolean,
        block: (Bitmap?, Bitmap?, FaceFusionResult2?) -> Unit
    )

    /**
     * 简单的天空分割没有UI
     */
    fun simpleSkySegmentWithoutUI(
        context: Context,
        sourceBitmap: Bitmap,
        faceId: Int,
        smoothEnable: Boolean,
        block: (Bitmap?, Bitmap?, FaceFusionResult2?) -> Unit
    )

    /**
     * 取消应用的修改，使用之前的修改进行显示
     */
    fun cancelSegmentEdit()

    /**
     * 保存人脸的修改的内容
     */
    fun saveSegmentEdit()
}
