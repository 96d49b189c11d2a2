/*
 * A full-width dialog pinned to the bottom of the screen for editing a layer's text. showForLayer
 * opens it filled with the layer's current text, with the cursor at the end. Tapping the image
 * sends the field's text to the listener and hides the dialog, while the input layout's own
 * listener dismisses it. The soft keyboard is shown or hidden separately through
 * setKeyboardVisible.
 */
package com.cydelor.edit

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import com.calnonex.component.base.component.static_edit.icellview.ILayer
import edit.binding.InputLayoutBinding

class CombineTextInputDialog(context: Context) : Dialog(context, R.style.BottomDialogTheme) {

    interface OnTextConfirmListener {

        fun onTextConfirmed(text: String)
    }

    private val binding by lazy { InputLayoutBinding.inflate(layoutInflater) }

    private var textListener: OnTextConfirmListener? = null

    private fun submitText() {
        val text = binding.editText.text?.toString()
        if (text != null) {
            textListener?.onTextConfirmed(text)
        }
        // hide keeps the dialog and its typed text for the next show, whereas dismiss tears it
        // down.
        hide()
    }

    fun setTextListener(listener: OnTextConfirmListener?) {
        this.textListener = listener
    }

    fun showForLayer(layer: ILayer?) {
        // show runs first so that onCreate has set the inflated content before the text is filled
        // in.
        show()
        layer?.property?.let {
            binding.editText.setText(it.text, null)
            // Placing the selection at the text length puts the cursor after the last character.
            binding.editText.setSelection(it.text.length)
        }
    }

    fun setKeyboardVisible(visible: Boolean) {
        // If the input method service is unavailable, the call does nothing.
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager? ?: return
        if (visible) {
            binding.editText.run {
                requestFocus()
                imm.showSoftInput(this, 1)
            }
        } else {
            imm.hideSoftInputFromWindow(binding.editText.windowToken, 0)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        binding.inputLayout.listener = {
            dismiss()
        }
        window?.run {
            attributes?.run {
                width = WindowManager.LayoutParams.MATCH_PARENT
                gravity = Gravity.BOTTOM
            }
            // Assigning the attributes back pushes the changed width and gravity to the window.
            // Editing the object alone does not apply them.
            attributes = attributes
        }

        // click
        binding.imageView.setOnClickListener {
            submitText()
        }
    }
}
