// Stand-in for the render SDK's touch layer borderview.NeonBorderView: see widget.TouchLayerView.
package borderview

import android.content.Context
import widget.TouchLayerView

class NeonBorderView(context: Context) : TouchLayerView(context)
