/*
 * Builds the view tree in code on every call: a vertical column of headline, body and button is
 * placed inside a new NativeAdView, and that view is then bound to the ad.
 */
package com.cydelor.plutussdk.channel.unitImpl

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.cydelor.plutussdk.channel.AdShowParams
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

/**
 * Lays out a Google native ad (headline, body, call-to-action) in a NativeAdView; the
 * call-to-action takes the ActionViewClr, ActionViewTextClr and ActionViewRadius of the show
 * params.
 */
fun googleNativeAdView(ctx: Context, nativeAd: NativeAd, param: AdShowParams): NativeAdView {
    val view = NativeAdView(ctx)
    val content = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    content.addView(TextView(ctx).apply { text = nativeAd.headline; textSize = 18f })
    content.addView(TextView(ctx).apply { text = nativeAd.body })
    content.addView(Button(ctx).apply {
        text = nativeAd.callToAction
        val colors = param.get<IntArray>("ActionViewClr")
        if (colors != null && colors.isNotEmpty()) {
            // A single color is doubled because a gradient needs two, so one color gives a solid
            // fill. The radius accepts any Number and falls back to 0.
            background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, if (colors.size > 1) colors else intArrayOf(colors[0], colors[0])).apply {
                cornerRadius = (param.get<Any>("ActionViewRadius") as? Number)?.toFloat() ?: 0f
            }
        }
        (param.get<Any>("ActionViewTextClr") as? Int)?.let { setTextColor(it) }
        // A tap on the button is forwarded as a click on the whole NativeAdView.
        setOnClickListener { view.performClick() }
    })
    view.addView(content)
    view.setNativeAd(nativeAd)
    return view
}
