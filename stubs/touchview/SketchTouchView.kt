// Stand-in for the render SDK's touch layer touchview.SketchTouchView: see widget.TouchLayerView.
package touchview

import android.content.Context
import widget.TouchLayerView

class SketchTouchView(context: Context) : TouchLayerView(context)
