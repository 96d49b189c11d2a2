/*
 * Shows a non-cancellable message dialog built from an inflated card layout. The constructor text
 * fills the title, and setters fill the other two texts and the cover image. Tapping either the
 * subtitle or the bottom area closes the dialog and then notifies the inherited callback.
 */
package com.cydelor.edit.aiphoto

import android.content.Context
import android.view.ViewGroup
import edit.binding.CardItemBinding
import com.cydelor.base.dialog.MessageDialog

class AiPhotoDialog(
    content: String,
    adScene: String,
    context: Context,
    backupScene: String?
) : MessageDialog(adScene, context, backupScene) {
    private val binding = CardItemBinding.inflate(layoutInflater)

    override fun getContainer(): ViewGroup {
        return binding.container
    }

    fun setPrimaryText(text: String) {
        binding.subtitleText.text = text
    }

    private var iconResId = -1
    fun setIconResource(resId: Int) {
        iconResId = resId
        binding.coverImage.setImageResource(resId)
    }

    fun setSecondaryText(text: String) {
        binding.durationText.text = text
    }

    init {
        setContentView(binding.root)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        if (iconResId != -1) binding.coverImage.setImageResource(iconResId)
        // Dismissal comes before the callback, so the handler runs with the dialog already closed.
        binding.subtitleText.setOnClickListener {
            dismiss()
            callback?.onPrimaryClick()
        }
        binding.bottomLayout.setOnClickListener {
            dismiss()
            callback?.onSecondaryClick()
        }
        binding.titleText.text = content
    }
}
