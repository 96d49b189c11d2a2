/*
 * Runs the activity's search when the keyboard's search action or an Enter key arrives. The query
 * is read from the bound search field.
 */
package com.cydelor.home

import android.text.TextUtils
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import databinding.SearchActivityBinding

internal class EditorActionListener(
    val binding: SearchActivityBinding,
    private val activity: BeatlySearchActivity,
) : TextView.OnEditorActionListener {

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_SEARCH || (
                    event != null &&
                            event.keyCode == KeyEvent.KEYCODE_ENTER
                    )
        ) {
            val value = binding.etSearch.text.toString()
            // Only the key-down event, or an IME action with no event, searches. Empty text is
            // ignored. The action is consumed either way.
            if (!TextUtils.isEmpty(value) && (event == null || event.action == KeyEvent.ACTION_DOWN)) {
                activity.search(value)
            }
            return true
        }

        return false
    }

}
