/*
 * Checks under Robolectric that AdDialogHolder.dismissDialog closes a ShadowAdDialog shown on a
 * started activity.
 */
package app.ads

import android.app.Activity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdDialogHolderTest {
    @Test
    fun dismissDialogDismissesTheShownShadowDialog() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val dialog = ShadowAdDialog(activity, object : ShadowAdDialog.ActionCallback {
            override fun onCloseAction() {}
        })
        dialog.show()
        assertTrue(dialog.isShowing)

        // No dialog reference is passed, so the holder has to reach the shown dialog on its own.
        AdDialogHolder.dismissDialog()

        assertFalse(dialog.isShowing)
    }
}
