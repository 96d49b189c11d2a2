/*
 * Starts the cutout screen with an intent that carries no photo and checks that it finishes with a
 * cancelled result and shows the cutout failure toast.
 */
package com.cydelor.edit.adjust

import android.app.Activity
import android.app.Application
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CutoutActivityTest {

    @Test
    fun withoutAPhotoThereIsNothingToCutOut() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, CutoutActivity::class.java)
        val activity = Robolectric.buildActivity(CutoutActivity::class.java, intent).setup().get()
        // Checked right after setup with no looper run, so the screen must give up during its
        // creation.
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        // Compared with the string resource, so the check holds in whatever locale the test uses.
        assertEquals(app.getString(picture.editor.pictureeditor.pics.fx.R.string.cutout_failed_p11), ShadowToast.getTextOfLatestToast())
    }
}
