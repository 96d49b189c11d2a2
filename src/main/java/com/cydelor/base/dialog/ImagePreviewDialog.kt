/*
 * Shows one image path full screen in a DialogFragment: showPreview stores the path in a field and
 * in the arguments, and onCreateDialog loads it with Glide into a black, fit-centered ImageView.
 */
package com.cydelor.base.dialog

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.bumptech.glide.Glide

/** Shows a photo over the whole screen; a tap closes it. */
class ImagePreviewDialog : DialogFragment() {
    private var path: String? = null

    fun showPreview(manager: FragmentManager, path: String) {
        // A second show while the dialog is already added is skipped. So is a show after the
        // manager has saved its state, which the fragment manager rejects.
        if (isAdded || manager.isStateSaved) return
        this.path = path
        // Kept in the arguments too, so the dialog that the fragment manager restores shows it.
        arguments = Bundle().apply { putString("path", path) }
        show(manager, "ImagePreviewDialog")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val image = ImageView(requireContext()).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            setBackgroundColor(Color.BLACK)
            setOnClickListener { dismissAllowingStateLoss() }
        }
        // The field is empty after the system recreates the fragment, so the path then comes from
        // the arguments.
        Glide.with(image).load(path ?: arguments?.getString("path")).into(image)
        return Dialog(requireContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
            setContentView(image, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            window?.setBackgroundDrawable(ColorDrawable(Color.BLACK))
        }
    }
}
