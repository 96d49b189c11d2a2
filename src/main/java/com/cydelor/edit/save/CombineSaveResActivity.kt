package com.cydelor.edit.save

import android.app.Activity
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.cydelor.base.AppRouter
import com.cydelor.base.BaseEditActivity
import com.cydelor.edit.CombineExportHelper
import com.cydelor.edit.EditResourceIds
import com.cydelor.edit.LayoutRes
import com.cydelor.edit.StringRes2
import export.ExportHost
import immersion.ImmersionCallback
import toast.ToastUtils

/**
 * Save page of the video template editor (/edit/combinesaveres): exports the template that the
 * editor handed to CombineExportHelper, showing its preview and the progress, then opens the share
 * page with the saved video. A back press cancels the export.
 */
open class CombineSaveResActivity : BaseEditActivity(), ImmersionCallback {

    private val host: ExportHost = CombineExportHelper
    private lateinit var progressText: TextView
    private var done = false

    override fun getPagePath(): String = "/edit/combinesaveres"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.saveProgress)
        progressText = findViewById(EditResourceIds.progress_bar)
        host.showPreview(findViewById<ImageView>(EditResourceIds.thumbnail_image))
        findViewById<ImageView>(EditResourceIds.backButton).setOnClickListener { onBackPressed() }
        showProgress(0)
        host.exportSlide(::showProgress, ::onExportDone)
    }

    private fun showProgress(percent: Int) {
        progressText.text = getString(StringRes2.saveProgress, percent)
    }

    private fun onExportDone(path: String?) {
        done = true
        if (isActivityDestroyed()) return
        if (path == null) {
            ToastUtils.show(this, StringRes2.saveFailed)
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }
        AppRouter.getInstance().build("/edit/combineshare")
            .with(intent.extras)
            .putString("key_mv_path", path)
            .navigate(this)
        setResult(Activity.RESULT_OK)
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // While exporting, the host cancels the export and this page closes with no result.
        if (!done && host.onBackPressed()) {
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }
        super.onBackPressed()
    }
}
