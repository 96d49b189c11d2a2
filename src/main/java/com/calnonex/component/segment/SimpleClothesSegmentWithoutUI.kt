/*
 * Runs the clothes segmentation on Dispatchers.Default, then hands the masked bitmap, the mask and
 * the detection result to resultBlock on the caller's context.
 */
package com.calnonex.component.segment

import android.content.Context
import android.graphics.Bitmap
import com.cydelor.facesegment.FaceSegmentEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlin.jvm.internal.Ref
import facefusion.FaceFusionResult2

 suspend fun CoroutineScope.simpleClothesSegmentWithoutUI(
    mContext: Context,
    engine: FaceSegmentEngine,
    mSegmentComponent: SegmentComponent,
    detectResult: Ref.ObjectRef<FaceFusionResult2?>,
    sourceBitmap: Bitmap,
    maskBitmap: Ref.ObjectRef<Bitmap?>,
    isFold : Boolean,
    resultBlock: (Bitmap?, Bitmap?, FaceFusionResult2?) -> Unit
) {

    val segmentBitmapNewAsync = async(Dispatchers.Default){
        simpleClothesSegmentJob(mContext, engine, mSegmentComponent,detectResult,sourceBitmap,
            maskBitmap,isFold)
    }

    try {
        // If the background job throws, await rethrows it, resultBlock is skipped and the finally
        // block still releases the engine.
        val segmentBitmapNew = segmentBitmapNewAsync.await()
        // maskBitmap and detectResult are read only after await, once the job has filled them.
        resultBlock.invoke(segmentBitmapNew,maskBitmap.element,detectResult.element)
    } finally {
        // The engine is released after the callback returns or fails, so it must not be reused afterwards.
        engine.release()
    }
}
