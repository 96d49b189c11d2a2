// Stand-in for the render SDK's touch layer (widget.TouchLayerView): a frame with the border view
// and the gesture handler.
package widget

import android.content.Context
import android.view.View
import android.widget.FrameLayout

open class TouchLayerView(context: Context) : FrameLayout(context) {
    var touchHandler: TouchHandler? = TouchHandler()
    var borderView: BorderView? = BorderView(context)
    var touchView: View? = this

    init {
        addView(borderView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setBorderColor(color: Int) {
        borderView?.setBorderColor(color)
    }

    fun reset() {
        touchHandler?.reset()
    }
}
