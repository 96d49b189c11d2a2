/*
 * Fills the vertical root once, at construction, and makes that root fill the whole view instead
 * of wrapping its content.
 */
package com.cydelor.plutussdk.channel

import android.content.Context
import android.widget.LinearLayout

/** The full-size native layout (native slots): media first, then header and call-to-action. */
class NativeRenderView(context: Context) : NativeAdContentView(context) {
    init {
        adRootView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // Height 0 with weight 1 gives the media all the height that the header and the button
        // leave over.
        adRootView.addView(mediaView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        adRootView.addView(headerRow())
        adRootView.addView(callToActionView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }
}
