// Stand-in for the face segment SDK's edit view (com.cydelor.facesegment.FaceSegmentView): the bokeh
// kernel types and the listener types the components use.
package com.cydelor.facesegment

import android.content.Context
import android.view.View

open class FaceSegmentView(context: Context) : View(context) {
    enum class BokehType { HEART, HEXAGONAL, TRIANGLE, DISK }

    interface FaceSegmentListener {
        fun onSegmentFinish(success: Boolean)
    }

    interface ActionUpListener {
        fun onSegmentActionUp()
    }

    interface OnActionUpListener {
        fun onActionUp()
    }
}
