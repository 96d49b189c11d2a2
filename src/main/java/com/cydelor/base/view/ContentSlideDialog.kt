/*
 * Shows a full-screen dialog whose content view scales up while sliding in from a shifted offset,
 * and shrinks back out before closing. The constructor inflates the layout and wires the close
 * text. animateContent runs either direction on the view it is given, and only the backward run
 * dismisses the dialog. hasTopInset is read when the animation starts, so set it before calling
 * animateContent.
 */
package com.cydelor.base.view

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.cydelor.base.Ids
import com.cydelor.base.LayoutIds
import com.cydelor.common.utils.DensityUtils

class ContentSlideDialog(context: Context) : Dialog(context) {

    private var animator: ObjectAnimator? = null
    private var hasTopInset = false

    init {
        setContentView(LayoutIds.dialog_content_slide)
        // The transparent background and match-parent window let the layout fill the screen, so
        // the translations move the content across the whole display.
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val clContentRootView = findViewById<ConstraintLayout>(Ids.cl_content_root_view)
        val tvClose = findViewById<TextView>(Ids.tv_close)
        tvClose.setOnClickListener { onCloseClicked(clContentRootView, it) }
        // Outside taps and back presses cannot cancel the dialog, so the close text's backward
        // animation is the shown way to dismiss it.
        setCanceledOnTouchOutside(false)
        setCancelable(false)
    }

    private fun onCloseClicked(clContentRootView: ConstraintLayout, it: View) {
        animateContent(false, clContentRootView)
    }

    fun setHasTopInset(topInset: Boolean) {
        hasTopInset = topInset
    }

    // Scales and slides the content view, then dismisses the dialog when the backward animation ends.
    fun animateContent(forward: Boolean, clContentRootView: ConstraintLayout) {
        // The horizontal start offset is 50dp, plus another 50dp with the top inset, minus half
        // the screen width. For example, if dp2px(50f) gives 150 on a 1080px-wide screen, that is
        // 150 - 540 = -390, or -240 with the inset.
        val yTop = (if (hasTopInset) DensityUtils.dp2px(context, 50f) else 0) - DensityUtils.getScreenWidth(
            context
        ) / 2 + DensityUtils.dp2px(context, 50f)
        val xStart = -DensityUtils.dp2px(context, 200f)

        // A forward run goes from scale 0 to 1 and moves both translations from their offsets to
        // 0. A backward run swaps each pair, so the same offsets become the end points.
        val scalePop = if (forward) 0f else 1f
        val scalePush = if (forward) 1f else 0f

        val translateXPop = if (forward) yTop else 0
        val translateXPush = if (forward) 0 else yTop

        val translateYPop = if (forward) xStart else 0
        val translateYPush = if (forward) 0 else xStart

        animator = ObjectAnimator.ofPropertyValuesHolder(
            clContentRootView,
            PropertyValuesHolder.ofFloat("scaleX", scalePop, scalePush),
            PropertyValuesHolder.ofFloat("scaleY", scalePop, scalePush),
            PropertyValuesHolder.ofFloat("translationX", translateXPop.toFloat(), translateXPush.toFloat()),
            PropertyValuesHolder.ofFloat("translationY", translateYPop.toFloat(), translateYPush.toFloat())
        )
        animator?.let {
            it.duration = 500
            it.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {

                }

                override fun onAnimationEnd(animation: Animator) {
                    // Only the closing run dismisses the dialog; a forward run leaves it showing.
                    if (!forward) dismiss()
                }

                override fun onAnimationCancel(animation: Animator) {

                }

                override fun onAnimationStart(animation: Animator) {

                }

            })
            it.start()
        }
    }
}
