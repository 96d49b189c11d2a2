/*
 * Opens the adjust screen once for each button and checks the flag it sends back to the editor.
 * The helper builds a fresh activity, clicks the given button, and requires the screen to finish
 * with a cancelled result whose boolean extra says whether the adjustment is dropped.
 */
package com.cydelor.edit.adjust

import android.app.Activity
import android.app.Application
import android.view.View
import com.calnonex.component.base.ComponentFactory
import com.cydelor.edit.EditResourceIds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AdjustActivityTest {

    private fun adjust(buttonId: Int): Boolean {
        ComponentFactory.instance.initFactory(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(AdjustActivity::class.java).setup().get()
        activity.findViewById<View>(buttonId).performClick()
        assertTrue(activity.isFinishing)
        // the editor reads the page's answer from a cancelled result
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        // The default is true, so a missing extra reads as dropped. The confirm case passes only
        // if the screen writes false.
        return shadowOf(activity).resultIntent.getBooleanExtra("key_mv_adjust_cancel", true)
    }

    @Test
    fun keptAndDroppedAdjustmentsReachTheEditor() {
        assertEquals(false, adjust(EditResourceIds.icon_confirm))
        assertEquals(true, adjust(EditResourceIds.icon_close))
    }
}
