/*
 * Decodes the photo and builds a black page in code, with the preview above a row of two text
 * buttons. It then asks the segment component for a cut-out on a transparent background. The
 * callback moves the result onto the UI thread, shows it in the preview and keeps it in cutout,
 * which confirm later writes to the app's files folder. Until that result arrives, a confirm tap
 * does nothing.
 */
package com.cydelor.edit.adjust

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.component.segment.KSizeLevel
import com.cydelor.base.BaseEditActivity
import com.cydelor.edit.EditResourceIds
import immersion.ImmersionCallback
import picture.editor.pictureeditor.pics.fx.R
import toast.ToastUtils
import java.io.File

/**
 * Cut-out page of the video template editor (/edit/combinecutout): the person in the photo
 * "key_image_path" is cut out by the segment component; confirming saves the cut-out as a PNG and
 * hands its path back as "key_cutout_path" with RESULT_OK. A photo that can't be read, or a cut that
 * fails, ends the page with RESULT_CANCELED.
 */
class CutoutActivity : BaseEditActivity(), ImmersionCallback {

    private var cutout: Bitmap? = null
    private lateinit var preview: ImageView

    override fun getPagePath(): String = "/edit/combinecutout"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // decodeFile returns null for a missing or undecodable file. That case, a missing path
        // extra, or no segment component all end the page through fail.
        val source = intent.getStringExtra("key_image_path")?.let { BitmapFactory.decodeFile(it) }
        val segment = ComponentFactory.instance.segmentComponent
        if (source == null || segment == null) {
            fail()
            return
        }
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(0xFF000000.toInt()) }
        preview = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER; setImageBitmap(source) }
        // A height of 0 with weight 1 lets the preview take all the height the button row leaves.
        root.addView(FrameLayout(this).apply { addView(preview) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        val buttons = LinearLayout(this).apply { gravity = Gravity.CENTER }
        buttons.addView(button(EditResourceIds.icon_close, R.string.edit_back) { onBackPressed() })
        buttons.addView(button(EditResourceIds.icon_confirm, R.string.filter_apply_p11) { confirm() })
        root.addView(buttons)
        setContentView(root)
        segment.simpleSegmentWithoutUI(this, source, Color.TRANSPARENT, KSizeLevel.LOW, 0, true) { result, _, _, _ ->
            runOnUiThread {
                // If the page is already closing, the late result is dropped, so fail and the
                // preview are not touched again.
                if (isFinishing) return@runOnUiThread
                if (result == null) fail() else {
                    cutout = result
                    preview.setImageBitmap(result)
                }
            }
        }
    }

    private fun button(viewId: Int, text: Int, action: () -> Unit) = TextView(this).apply {
        id = viewId
        setText(text)
        setTextColor(0xFFFFFFFF.toInt())
        // The padding is in raw pixels, not dp.
        setPadding(32, 32, 32, 32)
        setOnClickListener { action() }
    }

    private fun confirm() {
        val bitmap = cutout ?: return
        val file = File(filesDir, "cutout_${System.currentTimeMillis()}.png")
        // PNG keeps the transparent background and ignores the quality argument. The timestamped
        // file name keeps earlier cut-outs from being overwritten.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        setResult(Activity.RESULT_OK, Intent().putExtra("key_cutout_path", file.path))
        finish()
    }

    private fun fail() {
        ToastUtils.show(this, R.string.cutout_failed_p11)
        setResult(Activity.RESULT_CANCELED)
        finish()
    }
}
