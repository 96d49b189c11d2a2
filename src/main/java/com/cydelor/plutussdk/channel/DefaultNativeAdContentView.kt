/*
 * Adds the parts to the vertical root once, at construction, in the order they appear on screen,
 * with the header row on top.
 */
package com.cydelor.plutussdk.channel

import android.content.Context
import android.widget.LinearLayout

/** The compact native layout (MREC and splash slots): header, media, call-to-action. */
class DefaultNativeAdContentView(context: Context) : NativeAdContentView(context) {
    init {
        adRootView.addView(headerRow())
        // Media wraps its own height here, so the whole layout stays only as tall as its content.
        adRootView.addView(mediaView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        adRootView.addView(callToActionView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }
}
