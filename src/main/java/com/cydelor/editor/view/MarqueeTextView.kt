/*
 * Single-line text view that ends with an ellipsis and scrolls as a marquee while selected.
 * Reporting itself as always focused lets the marquee run without real focus, and setSelected
 * swaps the truncation mode before the base call.
 */
package com.cydelor.editor.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class MarqueeTextView : AppCompatTextView {

    init {
        setSingleLine(true)
        ellipsize = TextUtils.TruncateAt.END
        // A limit of -1 repeats the marquee indefinitely.
        marqueeRepeatLimit = -1
    }

    override fun isFocused() = true

    override fun setSelected(selected: Boolean) {
        ellipsize = if (selected) {
            TextUtils.TruncateAt.MARQUEE
        } else {
            TextUtils.TruncateAt.END
        }
        super.setSelected(selected)
    }

    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

}
