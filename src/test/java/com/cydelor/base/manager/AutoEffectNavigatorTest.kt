/*
 * Checks when AutoEffectNavigator.openCombineEdit starts CombineEditActivity and what it passes.
 * With one element that has no paths, nothing starts. With two elements, the gallery list takes
 * each element's effect image when that file exists and its target image otherwise. The template's
 * local folder is passed as the resource extra.
 */
package com.cydelor.base.manager

import android.app.Application
import androidx.fragment.app.FragmentActivity
import com.cydelor.base.bean.StaticElement
import com.cydelor.base.component.TaskInfo
import com.cydelor.store.extension.model.TemplateItem
import com.cydelor.edit.CombineEditActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import startup.StartupManager

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AutoEffectNavigatorTest {
    @Test
    fun aFinishedTaskOpensTheCombineEditorWithTheEffectOrTargetImages() {
        // StartupManager is initialised before the activity is built.
        StartupManager.getInstance().init(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val dir = File(activity.filesDir, "t").apply { mkdirs() }
        val effect = File(dir, "effect.jpg").apply { writeText("x") }
        val template = TemplateItem(resId = 5, localPath = dir.absolutePath)
        // This element's effect file exists on disk, so its effect path should be used.
        val withEffect = StaticElement().apply { localImageEffectPath = effect.path; localImageTargetPath = "target0.jpg" }
        // This effect path names a file that is never written, so the target path should be used.
        val effectGone = StaticElement().apply { localImageEffectPath = File(dir, "gone.jpg").path; localImageTargetPath = "target1.jpg" }

        // no usable image: nothing opens
        AutoEffectNavigator.openCombineEdit(activity, TaskInfo(template, arrayListOf(StaticElement())))
        // No activity was started for the element without images.
        assertNull(shadowOf(activity).nextStartedActivity)

        AutoEffectNavigator.openCombineEdit(activity, TaskInfo(template, arrayListOf(withEffect, effectGone)))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(CombineEditActivity::class.java.name, next.component!!.className)
        // The list order follows the element order: the first element's effect path, then the
        // second element's target.
        assertEquals(listOf(effect.path, "target1.jpg"), next.getStringArrayListExtra("gallerylist"))
        assertEquals(dir.absolutePath, next.getStringExtra("resource"))
    }
}
