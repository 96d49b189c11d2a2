/*
 * Shows a non-cancelable loading dialog that plays a Lottie animation while it is shown and
 * cancels the animation on dismiss. The view is looked up in onCreate, so until the first show
 * lottieView is null and the play and cancel calls do nothing.
 */
package com.cydelor.base.view

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import com.airbnb.lottie.LottieAnimationView
import com.cydelor.base.Ids
import com.cydelor.base.LayoutIds
import com.cydelor.base.StyleRes
import com.cydelor.common.utils.WindowUtils

class LottieLoadingDialog : Dialog {

    companion object {}

    constructor(context: Context) : this(context, 0)

    constructor(context: Context, themeResId: Int) : super(context, StyleRes.dialog_theme) {
        setContentView(LayoutIds.dialog_lottie_loading)
        WindowUtils.initWindow(window)
        setCancelable(false)
    }

    private var lottieView: LottieAnimationView? = null

    override fun dismiss() {
        super.dismiss()
        lottieView?.cancelAnimation()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lottieView = findViewById(Ids.lottie_loading)
        findViewById<View>(Ids.loading_container).visibility = View.VISIBLE
        lottieView?.playAnimation()
    }

    override fun onStart() {
        super.onStart()
        // The window setup is reapplied on every start, after the constructor's first setup.
        WindowUtils.refreshWindow(window)
    }

    override fun show() {
        super.show()
        // onCreate starts playback on the first show; this call restarts it on later shows.
        lottieView?.playAnimation()
    }

}
