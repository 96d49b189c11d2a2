package com.cydelor.vibe

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import contentserver.ContentServer
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: starts the program as Android does (the manifest's Application,
 * then its launcher), follows the screens the program opens by itself, and prints each screen's
 * class and visible texts (a first-run screen that waits for a choice gets the user's tap on its
 * confirm button); each screen is drawn to target/start/<n>-<class>.png. The app's hosts
 * are the content server replacement, started first with the sample data of its folder.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartProgram {
    private val out = File("target/start").apply { mkdirs() }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startContentServer() {
            ContentServer.start().load(File("stubs/contentserver/data"))
        }
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("Application: ${app.javaClass.name}")
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val screens = ArrayList<String>()
        while (intent != null && screens.size < 12) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<out Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            screens += type.name
            println("Screen ${screens.size}: ${type.name}")
            texts(activity.window.decorView).forEach { println("  text: $it") }
            draw(activity, File(out, "${screens.size}-${type.simpleName}.png"))
            intent = nextScreen(activity)
        }
        println("Screens opened: ${screens.size}")
        assertEquals(com.cydelor.home.InitActivity::class.java.name, screens[0])
        assertEquals(com.cydelor.home.SplashActivity::class.java.name, screens[1])
        assertEquals(com.cydelor.home.main.AiPhotoHomeActivity::class.java.name, screens.last())
    }

    /**
     * The screen [activity] opens next. The program's timers (the splash waits for its open ad)
     * run on the main looper's clock, which moves a second at a time. A first-run screen that
     * waits for the user's choice gets the tap on its confirm button that the user gives.
     */
    private fun nextScreen(activity: Activity): Intent? {
        val app = RuntimeEnvironment.getApplication()
        repeat(20) {
            (shadowOf(activity).nextStartedActivity ?: shadowOf(app).nextStartedActivity)?.let { return it }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        }
        val confirm = listOf("btn_language_done", "bt_start", "continue_button")
            .map { activity.resources.getIdentifier(it, "id", activity.packageName) }
            .firstNotNullOfOrNull { id -> activity.findViewById<View?>(id)?.takeIf { it.isShown } } ?: return null
        println("  tap: ${activity.resources.getResourceEntryName(confirm.id)}")
        confirm.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(activity).nextStartedActivity ?: shadowOf(app).nextStartedActivity
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun draw(activity: Activity, file: File) {
        val root = activity.window.decorView
        val dm = activity.resources.displayMetrics
        root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, dm.widthPixels, dm.heightPixels)
        val bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  png: ${file.path}")
    }
}
