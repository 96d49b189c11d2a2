// Stand-in for the render SDK's touch layer borderview.TouchBorderView: see widget.TouchLayerView.
package borderview

import android.content.Context
import widget.TouchLayerView

class TouchBorderView(context: Context) : TouchLayerView(context)
