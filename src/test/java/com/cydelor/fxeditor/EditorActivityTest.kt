package com.cydelor.fxeditor

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.advanceditor.editbase.AppConfig
import com.cydelor.advanceditor.photoedit.view.EditorViewFilter
import com.cydelor.advanceditor.photoedit.view.EditorViewStamp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import com.cydelor.advanceditor.editbase.base.ConfirmCallback
import com.cydelor.advanceditor.editbase.base.ResourceInfo
import com.cydelor.advanceditor.editbase.base.ResourceListener
import com.cydelor.advanceditor.editbase.util.ResourceLockUtil
import com.cydelor.advanceditor.editbase.view.EditorViewBase
import org.junit.Assert.assertFalse
import org.robolectric.shadows.ShadowDialog
import com.cydelor.store.extension.model.DownloadPaths
import contentserver.ContentServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorActivityTest {

    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /** Lays the list out and taps the item with the id. */
    private fun tapItem(list: RecyclerView, id: Int) {
        list.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 4000, 300)
        list.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    }

    @Test
    fun aPhotoSentFromAnotherAppGetsAStampAndIsSaved() {
        val context = RuntimeEnvironment.getApplication()
        val picture = File(context.cacheDir, "sent.png")
        val source = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        FileOutputStream(picture).use { source.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // A returning user: the first-use tip (an endless shake) is not shown.
        AppConfig.getInstance().apply { appContext = context; init(context); markEditUsed() }
        val send = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture))
        val controller = Robolectric.buildActivity(EditorActivity::class.java, send).setup()
        val activity = controller.get()
        waitFor("the picture") { activity.currentView.engine.image.bitmap != null }

        // Stamps: main menu "stamp", then its "stamp" entry; the time category; the first stamp.
        tapItem(activity.findViewById(R.id.recyclerview_editmain_option), R.id.editor_button_stamp)
        tapItem(activity.findViewById(R.id.recyclerview_editmain_submenu_option), R.id.editor_sec_stamp)
        waitFor("the stamp editor") { activity.currentView is EditorViewStamp }
        val stampView = activity.currentView
        val categories = stampView.findViewById<RecyclerView>(com.cydelor.advanceditor.photoedit.R.id.recyclerview_stamp_cate)
        categories.measure(0, 0); categories.layout(0, 0, 1000, 200)
        categories.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val stamps = stampView.findViewById<RecyclerView>(com.cydelor.advanceditor.photoedit.R.id.stamp_list)
        stamps.measure(0, 0); stamps.layout(0, 0, 1000, 1000)
        stamps.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        stampView.findViewById<View>(com.cydelor.advanceditor.photoedit.R.id.editor_button_confirm).performClick()
        waitFor("the main view") { activity.currentView !is EditorViewStamp && activity.findViewById<View>(R.id.button_save) != null }

        // An outside app's picture is saved from the top bar's own save button.
        activity.findViewById<View>(R.id.button_save).performClick()
        waitFor("the result for the sending app") { shadowOf(activity).resultIntent?.data != null }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val saved = shadowOf(activity).resultIntent.data
        assertNotNull(saved)
        // The media entry handed back names the saved file.
        val path = shadowOf(context.contentResolver).insertStatements.last().contentValues.getAsString("_data")
        val result = File(path).inputStream().use { BitmapFactory.decodeStream(it) }
        assertEquals(300, result.width)
        var changed = 0
        for (x in 100 until 200) if (Color.red(result.getPixel(x, 150)) > 200) changed++
        assertTrue("the stamp is drawn into the saved picture", changed > 0)
    }

    /**
     * Sends the picture and taps the button of the tab: no face is found, so the editor (or the view,
     * which looks for the face itself) asks to mark it by hand; the face point screen (pointScreen)
     * starts from a face in its middle and its confirm hands the points back, and the view opens.
     */
    private fun openWithFaceMarkedByHand(picture: Bitmap, tab: Int, button: Int?, view: Class<*>,
            pointScreen: Class<out com.cydelor.fxeditor.face.FacePointActivity> = com.cydelor.fxeditor.face.FacePointActivity::class.java): EditorActivity {
        val context = RuntimeEnvironment.getApplication()
        val file = File(context.cacheDir, "face.png")
        FileOutputStream(file).use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        AppConfig.getInstance().apply { appContext = context; init(context); markEditUsed() }
        val send = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
        val activity = Robolectric.buildActivity(EditorActivity::class.java, send).setup().get()
        waitFor("the picture") { activity.currentView.engine.image.bitmap != null }
        tapItem(activity.findViewById(R.id.recyclerview_editmain_option), tab)
        if (button != null) tapItem(activity.findViewById(R.id.recyclerview_editmain_submenu_option), button)
        waitFor("the face dialog") { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing == true }
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<View>(R.id.alter_dialog_confirm).performClick()
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(pointScreen.name, asked.intent.component?.className)
        val points = Robolectric.buildActivity(pointScreen, asked.intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        points.findViewById<View>(R.id.editor_button_confirm).performClick()
        shadowOf(activity).receiveResult(asked.intent, shadowOf(points).resultCode, shadowOf(points).resultIntent)
        // the view on the screen, its panels slid in
        waitFor(view.simpleName) { view.isInstance(activity.currentView) && activity.currentView.isAttachedToWindow }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        return activity
    }

    /** Confirms the view, saves from the top bar (each by a real touch) and reads the picture handed back. */
    private fun confirmAndSave(activity: EditorActivity, view: Class<*>): Bitmap {
        touch(activity, activity.currentView.findViewById(R.id.editor_button_confirm))
        waitFor("the main view") { !view.isInstance(activity.currentView) && activity.findViewById<View>(R.id.button_save) != null }
        touch(activity, activity.findViewById(R.id.button_save))
        waitFor("the result for the sending app") { shadowOf(activity).resultIntent?.data != null }
        val path = shadowOf(RuntimeEnvironment.getApplication().contentResolver).insertStatements.last().contentValues.getAsString("_data")
        return File(path).inputStream().use { BitmapFactory.decodeStream(it) }
    }

    @Test
    @Config(application = com.cydelor.vibe.VibeApplication::class)
    fun aPhotoWithoutAFaceHasItsFaceMarkedByHandBeforeAFaceEdit() {
        // Face whiten and beauty makeup (its rosy style) on a plain sky: no face is found, so the editor asks to mark it by hand.
        val sky = Color.rgb(120, 170, 230)
        val picture = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(sky) }
        for ((tab, button, view) in listOf(Triple(R.id.editor_button_beauty, R.id.editor_button_facewhiten, com.cydelor.beautyedit.view.EditorViewFaceWhiten::class.java),
                Triple(R.id.editor_button_beauty_mu, null, com.cydelor.advanceditor.photoedit.view.EditorViewBeautyMU::class.java))) {
            val result = confirmAndSave(openWithFaceMarkedByHand(picture, tab, button, view), view)
            assertTrue("${view.simpleName}: ${Integer.toHexString(result.getPixel(150, 150))}", Color.red(result.getPixel(150, 150)) > Color.red(sky))
        }
        // Makeup on a 4:3 sky: its view opens, finds no face and asks for the points on its working copy; its built-in "Rose" goes on the marked lips, shown, then saved.
        val makeup = com.cydelor.beautyedit.view.EditorViewMakeUp::class.java
        val wide = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(sky) }
        val activity = openWithFaceMarkedByHand(wide, R.id.editor_button_makeup, null, makeup, com.cydelor.fxeditor.face.MKFacePointActivity::class.java)
        fun lips(picture: Bitmap) = (0 until picture.height).count { Color.green(picture.getPixel(200, it)) < 140 }
        waitFor("the lips shown") { screen(activity).let { s -> (0 until s.height).any { Color.red(s.getPixel(s.width / 2, it)) - Color.green(s.getPixel(s.width / 2, it)) > 40 } } }
        val saved = confirmAndSave(activity, makeup)
        assertEquals(400, saved.width)
        assertTrue("the lips saved: ${lips(saved)} rows", lips(saved) > 0)
    }

    /** The slim nose on a face marked by hand: the stripes of the nose's middle are drawn narrower, the rest stays. */
    @Test
    fun theSlimNoseNarrowsTheMarkedFacesNose() {
        val picture = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
        for (x in 0 until 300) for (y in 0 until 300) picture.setPixel(x, y, if ((x / 3) % 2 == 0) Color.BLACK else Color.WHITE)
        val activity = openWithFaceMarkedByHand(picture, R.id.editor_button_beauty, R.id.editor_button_thinofwing, com.cydelor.beautyedit.view.EditorViewThinOfWing::class.java)
        // the strength slider dragged to 80%
        val slider = activity.currentView.findViewById<android.widget.SeekBar>(R.id.editor_trim_seek)
        slider.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY))
        slider.layout(0, 0, 500, 40)
        for (action in intArrayOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP)) {
            slider.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, 400f, 20f, 0))
        }
        val result = confirmAndSave(activity, com.cydelor.beautyedit.view.EditorViewThinOfWing::class.java)
        // stripes turned black for white or back (the saved JPEG blurs their edges a little)
        fun changed(y: Int) = (0 until 300).count { x -> Math.abs(Color.red(result.getPixel(x, y)) - Color.red(picture.getPixel(x, y))) > 128 }
        assertTrue("the nose's middle row: ${changed(160)} pixels", changed(160) > 5)
        assertEquals("the forehead", 0, changed(30))
    }

    /**
     * The main menu's filter button opens the filter editor on the picture; its list offers the
     * store's filter package, which downloads there, and a filter of it is shown on the picture and
     * saved into it.
     */
    @Test
    fun aFilterOfAPackageDownloadedInTheFilterListIsSaved() {
        val context = RuntimeEnvironment.getApplication()
        val server = ContentServer.start()
        System.setProperty("host." + DownloadPaths.HOST, server.url())
        val warm = """{"name":"Warm","matrix":[1.2,0,0,0,20, 0,1.05,0,0,5, 0,0,0.8,0,0, 0,0,0,1,0]}"""
        val mono = """{"name":"Mono","matrix":[0.3,0.59,0.11,0,0, 0.3,0.59,0.11,0,0, 0.3,0.59,0.11,0,0, 0,0,0,1,0]}"""
        val zip = server.zip("/package/mine.zip", mapOf("Warm/config.json" to warm.toByteArray(), "Mono/config.json" to mono.toByteArray()))
        server.raw("/shop/v3/list", """{"c":200,"m":"ok","d":{"pageindex":0,"pagesize":50,"totalnum":1,"shoplist":[
            {"id":21,"shoptype":0,"eventname":"mine","title":"Mine","category":4,"packageurl":"${zip.replace(server.secureUrl(), server.url())}"}]}}""")
        val picture = File(context.cacheDir, "sent.png")
        val grey = Color.rgb(120, 120, 120)
        Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(grey) }
            .let { b -> FileOutputStream(picture).use { b.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        // A returning user, whose settings are read through this test's application.
        AppConfig.getInstance().apply { appContext = context; init(context); markEditUsed() }
        val send = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture))
        val activity = Robolectric.buildActivity(EditorActivity::class.java, send).setup().get()
        waitFor("the picture") { activity.currentView.engine.image.bitmap != null }

        tapItem(activity.findViewById(R.id.recyclerview_editmain_option), R.id.editor_button_filter)
        waitFor("the filter editor") { activity.currentView is EditorViewFilter && activity.currentView.parent != null }
        val filter = activity.currentView as EditorViewFilter
        val list = filter.filterEditListView.getmRecyclerView()
        fun names() = (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)?.itemView?.let(::label) }
        fun tap(name: String) {
            list.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 4000, 300)
            list.findViewHolderForAdapterPosition(names().indexOf(name))!!.itemView.performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        }
        waitFor("the store's package in the list") { list.layout(0, 0, 4000, 300); "Mine" in names() }
        tap("Mine")
        waitFor("the package's filters") { list.layout(0, 0, 4000, 300); names().containsAll(listOf("Warm", "Mono")) }
        // "Warm" by a real touch on the list on the screen, scrolled to it
        val warmAt = names().indexOf("Warm")
        list.scrollToPosition(warmAt)
        list.requestLayout()
        shadowOf(Looper.getMainLooper()).idle()
        touch(activity, list.findViewHolderForAdapterPosition(warmAt)!!.itemView)
        assertTrue("still the filter screen", activity.currentView === filter)
        // the screen as drawn: the picture with the filter in its middle
        val screen = activity.window.decorView.let { v -> Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(android.graphics.Canvas(it)) } }
        val shown = screen.getPixel(screen.width / 2, screen.height / 2)
        touch(activity, filter.findViewById(com.cydelor.advanceditor.photoedit.R.id.editor_button_confirm))
        waitFor("the main view") { activity.currentView !is EditorViewFilter && activity.findViewById<View>(R.id.button_save) != null }
        touch(activity, activity.findViewById(R.id.button_save))
        waitFor("the result for the sending app") { shadowOf(activity).resultIntent?.data != null }
        val path = shadowOf(context.contentResolver).insertStatements.last().contentValues.getAsString("_data")
        val result = File(path).inputStream().use { BitmapFactory.decodeStream(it) }.getPixel(150, 150)
        assertTrue("warmer: ${Integer.toHexString(result)}", Color.red(result) > 130 && Color.blue(result) < 110)
        val off = Math.abs(Color.red(shown) - Color.red(result)) + Math.abs(Color.green(shown) - Color.green(result)) + Math.abs(Color.blue(shown) - Color.blue(result))
        assertTrue("the filter screen showed ${Integer.toHexString(shown)}", off < 12)
    }

    private fun label(view: View): String? = (view as? android.widget.TextView)?.text?.toString()
        ?: (view as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { label(g.getChildAt(it)) } }

    /**
     * On the phone, by a finger: Share on the editor opens the share screen, before any edit too (with
     * no picture saved); its back closes it, its home closes the editor too.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun theShareScreensBackAndHomeWork() {
        val context = RuntimeEnvironment.getApplication()
        val picture = File(context.cacheDir, "picked.png")
        FileOutputStream(picture).use { Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        AppConfig.getInstance().apply { appContext = context; init(context); markEditUsed() }
        val activity = Robolectric.buildActivity(EditorActivity::class.java, Intent(context, EditorActivity::class.java).putExtra("path", picture.path)).setup().get()
        waitFor("the picture") { activity.currentView.engine.image.bitmap != null }
        // an ad may show first, which the user closes
        fun closeAd() = ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach {
            (it.window!!.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as? android.widget.TextView)?.takeIf { ad -> ad.text == "Ad" }?.performClick() }
        fun share(): Intent {
            touch(activity, activity.findViewById(R.id.editor_button_save))
            waitFor("the share screen") { closeAd(); shadowOf(activity).peekNextStartedActivityForResult() != null }
            val asked = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(com.cydelor.fxeditor.share.ShareActivity::class.java.name, asked.component!!.className)
            return asked
        }
        // Share before any edit: the share screen opens with nothing saved, and its back returns to the editor
        val unedited = share()
        val first = Robolectric.buildActivity(com.cydelor.fxeditor.share.ShareActivity::class.java, unedited).setup().get()
        touch(first, first.findViewById(R.id.share_back_image))
        waitFor("the share screen closed") { closeAd(); first.isFinishing }
        shadowOf(activity).receiveResult(unedited, shadowOf(first).resultCode, shadowOf(first).resultIntent)
        assertFalse("back in the editor", activity.isFinishing)
        // a stamp, the first of its first category
        tapItem(activity.findViewById(R.id.recyclerview_editmain_option), R.id.editor_button_stamp)
        tapItem(activity.findViewById(R.id.recyclerview_editmain_submenu_option), R.id.editor_sec_stamp)
        waitFor("the stamp editor") { activity.currentView is EditorViewStamp }
        for (list in listOf(com.cydelor.advanceditor.photoedit.R.id.recyclerview_stamp_cate, com.cydelor.advanceditor.photoedit.R.id.stamp_list)) {
            activity.currentView.findViewById<RecyclerView>(list).apply { measure(0, 0); layout(0, 0, 1000, 1000) }.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        }
        touch(activity, activity.currentView.findViewById(com.cydelor.advanceditor.photoedit.R.id.editor_button_confirm))
        waitFor("the main view") { activity.currentView !is EditorViewStamp && activity.findViewById<View>(R.id.editor_button_save) != null }
        val asked = share()
        for (button in listOf(R.id.share_back_image, R.id.share_camera_image)) {
            val share = Robolectric.buildActivity(com.cydelor.fxeditor.share.ShareActivity::class.java, asked).setup().get()
            touch(share, share.findViewById(button))
            waitFor("the share screen closed") { closeAd(); share.isFinishing }
            shadowOf(activity).receiveResult(asked, shadowOf(share).resultCode, shadowOf(share).resultIntent)
            assertEquals("the editor stays after back, closes after home", button == R.id.share_camera_image, activity.isFinishing)
        }
        assertEquals("MainActivity", shadowOf(activity).resultIntent.getStringExtra("toback"))
    }

    /** A picture named under the app's provider loads only from its folder: shared storage ("root"), the pictures folder ("images"). */
    @Test
    fun aProviderUriLeavingItsFolderIsNotLoaded() {
        val context = RuntimeEnvironment.getApplication()
        AppConfig.getInstance().apply { appContext = context; init(context) }
        val secret = File(context.filesDir, "secret.png").apply { writeText("x") }
        val shared = File(android.os.Environment.getExternalStorageDirectory(), "shared.png").apply { parentFile!!.mkdirs(); writeText("x") }
        val activity = Robolectric.buildActivity(EditorActivity::class.java).get()
        val provider = "content://${context.packageName}.provider"
        assertEquals(shared.absolutePath, activity.resolveFilePath(Uri.parse("$provider/root/${shared.absolutePath}")))
        assertEquals(null, activity.resolveFilePath(Uri.parse("$provider/root/${secret.absolutePath}")))
        val up = com.cydelor.common.util.SavePathUtil.getSaveDir().toPath().relativize(secret.toPath())
        assertEquals(null, activity.resolveFilePath(Uri.parse("$provider/images/$up")))
    }

    /** The stamp view asks its host to unlock a paid sticker package: sharing the app from the dialog unlocks it, closing the dialog does not. */
    @Test
    fun aLockedStickerPackageIsUnlockedBySharingTheApp() {
        val context = RuntimeEnvironment.getApplication()
        val picture = File(context.cacheDir, "picked.png")
        FileOutputStream(picture).use { Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        AppConfig.getInstance().apply { appContext = context; init(context); markEditUsed() }
        // the old gallery opens the editor on the picked photo's path
        val controller = Robolectric.buildActivity(EditorActivity::class.java, Intent(context, EditorActivity::class.java).putExtra("path", picture.path)).setup()
        val activity = controller.get()
        waitFor("the picture") { activity.currentView.engine.image.bitmap != null }
        tapItem(activity.findViewById(R.id.recyclerview_editmain_option), R.id.editor_button_stamp)
        tapItem(activity.findViewById(R.id.recyclerview_editmain_submenu_option), R.id.editor_sec_stamp)
        waitFor("the stamp editor") { activity.currentView is EditorViewStamp }
        val host = EditorViewBase::class.java.getDeclaredField("resourceListener").apply { isAccessible = true }.get(activity.currentView) as ResourceListener
        val answers = ArrayList<Boolean>()
        val answer = object : ConfirmCallback {
            override fun onResult(confirmed: Boolean) { answers.add(confirmed) }
        }
        assertFalse(ResourceLockUtil.isUnlocked(context, "cute"))
        host.showConfirmDialog(ResourceInfo<String>(7, "cute"), answer)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.alter_dialog_confirm).performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        // the user shares from the share screen and comes back
        controller.pause().stop().restart().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(listOf(true), answers)
        assertTrue(ResourceLockUtil.isUnlocked(context, "cute"))
        // a package whose dialog is closed stays locked
        host.showConfirmDialog(ResourceInfo<String>(7, "retro"), answer)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.alter_dialog_cancel).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(true, false), answers)
        assertFalse(ResourceLockUtil.isUnlocked(context, "retro"))
    }
}
