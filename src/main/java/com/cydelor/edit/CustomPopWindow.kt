/*
 * Builds a popup menu of edit actions and places it horizontally near a touched x position.
 * createPopWindow inflates the layout. Given a type list, it hides all five action views and shows
 * again only those whose sign matches, each wired to the click listener carried in the type's
 * extra. Without a list, the views keep their layout visibility and get no listeners. showAnchored
 * creates the popup, computes an x offset kept inside dp14 margins, runs the show callback, and
 * then shows the popup at the anchor.
 */
package com.cydelor.edit

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.cydelor.base.view.BasePopView
import com.cydelor.base.view.PopType
import com.cydelor.common.utils.DensityUtils
import com.cydelor.common.utils.ScreenUtils
import kotlin.LazyThreadSafetyMode
import popupbinding.PopupWindowBinding

class CustomPopWindow(private val context: Context) : BasePopView() {

  private var onShowCallback: (() -> Unit)? = null

  companion object {
    fun createPopWindow(context: Context, popTypes: List<PopType>? = null) = CustomPopWindow(context).apply {
      val binding = PopupWindowBinding.inflate(LayoutInflater.from(context))
      setContentView(binding.root).setFocusAndOutsideEnable(true)
      if (popTypes != null) {
        binding.tvDelete.visibility = View.GONE
        binding.tvEdit.visibility = View.GONE
        binding.tvReplace.visibility = View.GONE
        binding.tvMirror.visibility = View.GONE
        binding.tvOneClick.visibility = View.GONE
      }

      popTypes?.forEach { type ->
        val listener = type.extra as? View.OnClickListener
        // Signs 3 and 4 share tvEdit and differ only in label, so the later one in the list wins.
        // Any other sign is ignored.
        when (type.sign) {
          1 -> {
            binding.tvDelete.visibility = View.VISIBLE
            binding.tvDelete.setOnClickListener(listener)
          }
          2 -> {
            binding.tvMirror.visibility = View.VISIBLE
            binding.tvMirror.setOnClickListener(listener)
          }
          3 -> {
            binding.tvEdit.visibility = View.VISIBLE
            binding.tvEdit.setText(R.string.edit)
            binding.tvEdit.setOnClickListener(listener)
          }
          4 -> {
            binding.tvEdit.visibility = View.VISIBLE
            binding.tvEdit.setText(R.string.custom)
            binding.tvEdit.setOnClickListener(listener)
          }
          5 -> {
            binding.tvReplace.visibility = View.VISIBLE
            binding.tvReplace.setOnClickListener(listener)
          }
          6 -> {
            binding.tvOneClick.visibility = View.VISIBLE
            binding.tvOneClick.setOnClickListener(listener)
            val view = binding.tvOneClick
            view.setGradientColors(
              view.resources.getColor(R.color.gradient_start),
              view.resources.getColor(R.color.gradient_middle),
              view.resources.getColor(R.color.gradient_end)
            )
          }
        }
      }
    }
  }

  /**
   * This is the screen-edge margin used when clamping the popup's x offset.
   */
  private val dp14 by lazy(LazyThreadSafetyMode.PUBLICATION) { context.resources.getDimensionPixelOffset(R.dimen.dp_14) }

  fun setOnShowCallback(cb: (() -> Unit)?): CustomPopWindow = this.apply { onShowCallback = cb }

  fun showAnchored(anchor: View, x: Int, itemWidth: Int) {
    // The popup is created first so that getPopup has a width for the offset math.
    createPopup()
    val screenWidth = ScreenUtils.getScreenWidth()
    // Example with screen 1080, item width 200, popup width 400 and dp14 of 42. x=100 gives 0,
    // which is clamped to 42. x=500 gives 400, which stays because 800 is below 1038. x=800 gives
    // 800, which moves to 638 because 1200 reaches past 1038.
    var xOffset: Int = when {
      x < itemWidth -> 0
      x < screenWidth / 2 -> x - getPopup().getWidth() / 4
      else -> x
    }
    // keep the popup inside the screen edges
    if (xOffset <= dp14) {
      xOffset = dp14
    } else if (getPopup().getWidth() + xOffset >= screenWidth - dp14) {
      xOffset = screenWidth - dp14 - getPopup().getWidth()
    }
    onShowCallback?.invoke()
    // The negative y offset of 20dp lifts the popup above the anchor's default position.
    showAtAnchorView(anchor, 2, 3, xOffset, -DensityUtils.dp2px(context, 20F))
  }
}
