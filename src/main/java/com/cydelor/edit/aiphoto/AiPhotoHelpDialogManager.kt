/*
 * Shows a Compose bottom sheet as an overlay on the activity's content view and removes it again.
 * show() drops any existing overlay, stores the example type and description in Compose state,
 * marks it visible and attaches a new ComposeView. dismiss() hides the sheet at once and detaches
 * the view 300 ms later. The sheet's close callback calls dismiss().
 */
package com.cydelor.edit.aiphoto

import android.app.Activity
import android.util.Log
import android.view.ViewGroup
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import com.cydelor.edit.adapter.ExampleType

class AiPhotoHelpDialogManager(private val activity: Activity) {

    private var composeView: ComposeView? = null

    /**
     * Backs isVisible; reading it inside setContent makes the sheet recompose when it changes.
     */
    private val visibleState = mutableStateOf<Boolean>( false)
    private var isVisible: Boolean by visibleState

    private val exampleTypeState = mutableStateOf<ExampleType>( ExampleType.SOLO)
    private var exampleType: ExampleType by exampleTypeState

    private val descriptionState = mutableStateOf<String>( "")
    private var description: String by descriptionState

    private fun setupComposeOverlay() {
        // For a finishing or destroyed activity nothing is attached, and composeView stays null.
        if (activity.isFinishing || activity.isDestroyed)
            return
        composeView = ComposeView(activity).apply {
            setContent {
                AiPhotoHelpBottomSheet(isVisible, exampleType, description) {
                   dismiss()
                }
            }
        }
        activity.findViewById<ViewGroup>(android.R.id.content).addView(composeView)
    }

    private fun removeComposeOverlay() {
        try {
            composeView?.let {
                val rootView = activity.findViewById<ViewGroup>(android.R.id.content)
                // The view is removed only while it is still a child of the content view. Any
                // exception is logged and ignored, and the state is reset anyway.
                if (it.parent == rootView) {
                    rootView.removeView(it)
                } else {
                    Log.i("removeComposeOverlay", "removeComposeOverlay view.parent != rootView")
                }

            }
        } catch (e: Exception) {
            Log.i("removeComposeOverlay", "removeComposeOverlay error")
        }
        composeView = null
        isVisible = false
    }

    fun dismiss() {
        isVisible = false
        // The identity check keeps a delayed removal from detaching a newer view that a later
        // show() attached in the meantime.
        composeView?.let { view -> view.postDelayed({ if (composeView === view) removeComposeOverlay() }, 300) }
    }

    fun show(newExampleType: ExampleType, newDescription: String) {
        // Clears any earlier overlay first, so repeated calls never stack views.
        removeComposeOverlay()
        exampleType = newExampleType
        description = newDescription
        isVisible = true
        setupComposeOverlay()
    }
}
