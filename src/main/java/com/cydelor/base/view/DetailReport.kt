/*
 * Adds a "more" popup to a preview screen with dislike and report entries. The report entry opens
 * an email chooser, and a confirmation sheet is shown once the user comes back. bindTriggerView
 * routes a view click into showMorePopup, whose entries lead to onDislikeClick or
 * onReportOptionClick and then openEmail. openEmail builds the subject and body, finds the mail
 * apps on an IO coroutine and reports the outcome through FeedbackCallback. On success,
 * reportPending is raised. The lifecycle observer checks that flag on each resume to show the
 * reused ReportSheetDialog, and it dismisses the sheet when the activity is destroyed.
 */
package com.cydelor.base.view

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Parcelable
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import analytics.Analytics
import binding.PreviewBinding
import binding.ReportBinding
import toast.ToastUtils
import com.google.gson.Gson
import com.cydelor.base.AppConfigCache
import com.cydelor.base.BaseDimens
import com.cydelor.base.CountryCodeStore
import com.cydelor.base.utils.ViewUtils
import com.cydelor.base.StringIds
import com.cydelor.base.bean.DesignerBean
import com.cydelor.base.bean.DislikeData
import com.cydelor.store.extension.model.TemplateItem
import com.cydelor.base.manager.TemplateListManager
import com.cydelor.common.utils.Logger2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DetailReport(private val activity: FragmentActivity) {
    /**
     * 是否等待举报完成
     */
    private var reportPending = false

    /**
     * Created lazily by showReportDialog and reused on later calls.
     */
    private var reportDialog: ReportSheetDialog? = null

    init {
        // 自动管理 report dialog
        activity.lifecycle.addObserver(LifecycleEventObserver { source, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    Logger2.log(TAG, "Host activity resumed!")
                    // notify report complete
                    if (reportPending) {
                        // Leaving for the mail app pauses the activity, and returning fires
                        // ON_RESUME. The flag is cleared before the sheet is shown so that later
                        // resumes don't show it again.
                        reportPending = false
                        showReportDialog()
                    }
                }

                Lifecycle.Event.ON_DESTROY -> {
                    // Dismissing here keeps the sheet from outliving the activity's window.
                    reportDialog?.dismiss()
                    Logger2.log(TAG, "Host activity destroyed!")
                }
                else -> {}
            }
        })
    }

    /**
     * Carries the outcome of the background mail-app lookup back to the report. Success arms the
     * pending flag and failure shows a toast; openEmail invokes both on the Main dispatcher.
     */
    class FeedbackCallback(
        private val activity: FragmentActivity,
        private val report: DetailReport
    ) {

        fun onFeedbackSucceeded() {
            Log.d(TAG, "feedbackSuccess")
            report.reportPending = true
        }

        fun onFeedbackFailed() {
            Log.d(TAG, "feedbackFail")
            ToastUtils.showToast(activity.applicationContext, StringIds.report_email_failed)
        }
    }

    /**
     * A bottom sheet with a fixed pixel height; its close view dismisses it.
     */
    private class ReportSheetDialog(context: FragmentActivity, height: Int) :
        BaseSheetDialog(context, height) {
        init {
            val binding: ReportBinding = ReportBinding.inflate(
                LayoutInflater.from(context), null, false
            )
            setContentView(binding.root)
            binding.closeView.setOnClickListener { v -> onCloseClick(v) }
        }

        private fun onCloseClick(v: View) {
            dismiss()
        }
    }

    /**
     * Reused buffer for getLocationInWindow; index 1 holds the anchor's window y.
     */
    private val anchorLocation = IntArray(2)

    /**
     * Creates the sheet on first use and shows the same instance after that. The resume observer
     * calls this, and it is also public for direct use.
     */
    public fun showReportDialog() {
        Logger2.log(TAG, "Notify report complete!")
        val dialog = reportDialog ?: ReportSheetDialog(
            activity,
            activity.resources.getDimensionPixelSize(BaseDimens.report_dialog_height)
        ).also {
            reportDialog = it
        }
        dialog.show()
    }

    fun bindTriggerView(
        report: View,
        isTemplateDetail: Boolean,
        templateProvider: () -> TemplateItem?,
        designerProvider: () -> DesignerBean.Designer?,
        dislikeCurrentProvider: () -> Unit,
        hideShareButton: Boolean = false,
    ) {
        // The providers are invoked only when an entry is tapped, so they yield whatever item or
        // designer is current at that moment.
        report.setOnClickListener {
            showMorePopup(
                isTemplateDetail,
                templateProvider,
                dislikeCurrentProvider,
                designerProvider,
                hideShareButton,
                it
            )
        }
    }

    private fun showMorePopup(
        isTemplateDetail: Boolean,
        curTemplate: () -> TemplateItem?,
        dislikeCallback: () -> Unit,
        curDesigner: () -> DesignerBean.Designer?,
        hideShareButton: Boolean,
        anchor: View
    ) {
        // show window
        Analytics.trackEvent("template_preview_more")
        val binding: PreviewBinding =
            PreviewBinding.inflate(
                LayoutInflater.from(activity), null, false
            )

        // Both branches use more_popup_height and start with the dislike row hidden.
        val height: Int
        if (isTemplateDetail) {
            height = activity.resources.getDimensionPixelSize(BaseDimens.more_popup_height)
            binding.clDislike.visibility = View.GONE
        } else {
            height = activity.resources.getDimensionPixelSize(BaseDimens.more_popup_height)
            binding.clDislike.visibility = View.GONE
        }
        val popUp =
            PopupWindow(binding.root, ViewGroup.LayoutParams.WRAP_CONTENT, height)
        popUp.isFocusable = true
        popUp.isOutsideTouchable = true
        popUp.inputMethodMode = PopupWindow.INPUT_METHOD_FROM_FOCUSABLE
        popUp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED
        popUp.setBackgroundDrawable(ColorDrawable(0))
        // The dislike row becomes visible and clickable only on template detail screens.
        if (isTemplateDetail) {
            binding.clDislike.visibility = View.VISIBLE
            binding.clDislike.setOnClickListener {
                onDislikeClick(popUp, curTemplate, binding, dislikeCallback, it)
            }
        }
        ViewUtils.applyClickEffect(binding.reportView, 1f)
        binding.reportView.setOnClickListener {
            onReportOptionClick(popUp, isTemplateDetail, curTemplate, curDesigner, hideShareButton, it)
        }
        // The popup's y is the anchor's window top plus the anchor's height plus
        // more_popup_margin_top. For an anchor at y 120 with height 48 and a margin of 8, the
        // popup goes at 176, just below the anchor.
        anchor.getLocationInWindow(anchorLocation)
        // Both branches use the same horizontal margin. Only the gravity edge differs: START under
        // right-to-left layout and END otherwise.
        if (activity.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            val offset = activity.resources.getDimensionPixelSize(BaseDimens.more_popup_margin_horizontal)
            popUp.showAtLocation(
                activity.window.decorView,
                Gravity.START or Gravity.TOP,
                offset,
                anchorLocation[1] + anchor.height + activity.resources.getDimensionPixelSize(BaseDimens.more_popup_margin_top)
            )
        } else {
            val offset = activity.resources.getDimensionPixelSize(BaseDimens.more_popup_margin_horizontal)
            popUp.showAtLocation(
                activity.window.decorView,
                Gravity.END or Gravity.TOP,
                offset,
                anchorLocation[1] + anchor.height + activity.resources.getDimensionPixelSize(BaseDimens.more_popup_margin_top)
            )
        }
    }

    private fun onDislikeClick(
        popUp: PopupWindow,
        curTemplate: () -> TemplateItem?,
        binding: PreviewBinding,
        dislikeCallback: () -> Unit,
        dislike: View
    ) {
        // The popup is dismissed first, so it closes even when the provider returns null and
        // nothing is recorded.
        popUp.dismiss()
        val template = curTemplate() ?: return
        // The dislike is stored by resId, while analytics receives groupName_fileName.
        TemplateListManager.addDislike(binding.clDislike.context, template.resId)
        Analytics.trackEventWithParam(
            "template_dislike_click", "templates",
            template.groupName + "_" + template.fileName
        )
        ToastUtils.showToastText(
            activity.applicationContext,
            activity.getString(StringIds.dislike_toast)
        )
        dislikeCallback()
        // The whole current dislike id list is serialized into DislikeData, not just the id added
        // here, and the JSON is handed to AppConfigCache.
        val dislikeJson = Gson().toJson(
            DislikeData(
                TemplateListManager.dislikeIds
            )
        )
        AppConfigCache.setDislikeJson(dislikeJson)
    }

    private fun onReportOptionClick(
        popUp: PopupWindow,
        isTemplateDetail: Boolean,
        curTemplate: () -> TemplateItem?,
        curDesigner: () -> DesignerBean.Designer?,
        hideShareButton: Boolean,
        report: View
    ) {
        Analytics.trackEvent("template_preview_report")
        popUp.dismiss()
        openEmail(
            activity,
            isTemplateDetail,
            curTemplate,
            curDesigner,
            hideShareButton
        )
    }

    private fun openEmail(
        context: FragmentActivity,
        isTemplateDetail: Boolean,
        templateProvider: (() -> TemplateItem?)?,
        designerProvider: () -> DesignerBean.Designer?,
        hideShareButton: Boolean
    ) {
        // A template is fetched only for a template-detail report without hideShareButton. If the
        // provider returns null, openEmail returns before doing anything. For example, with
        // isTemplateDetail true, hideShareButton false and a null template, no email is opened.
        val template = if (hideShareButton || !isTemplateDetail) null
            else templateProvider?.invoke() ?: return
        // A designer is needed only for an author report, meaning neither hideShareButton nor
        // isTemplateDetail is set. A null designer ends the method the same way.
        val designer = if (hideShareButton || isTemplateDetail) null
            else designerProvider() ?: return
        val feedbackCallback = FeedbackCallback(context, this@DetailReport)
        val title: String
        val text: String
        // There are three email shapes: hideShareButton gives "<app_name> Content Report" with an
        // empty body, template detail formats the resId and the localized show name, and otherwise
        // the designer name is used. The guards above make the !! operands non-null in their
        // branches.
        if (hideShareButton) {
            val appName = context.resources.getString(StringIds.app_name)
            title = "$appName Content Report"
            text = ""
        } else if (isTemplateDetail) {
            title = context.resources.getString(StringIds.report_email_title_template)
            val textFormat = context.resources.getString(StringIds.report_email_content_template)
            text = String.format(
                textFormat,
                template!!.resId,
                CountryCodeStore.getLocalizedName(context, template.resShowName)
            )
        } else {
            title = context.resources.getString(StringIds.report_email_title_author)
            val textFormat = context.resources.getString(StringIds.report_email_content_author)
            text = String.format(textFormat, designer!!.designerName)
        }
        val chooseTitle = context.resources.getString(StringIds.report_email_choose_tips)
        // The package manager query runs on the IO dispatcher, and the callbacks are switched back
        // to Main.
        CoroutineScope(Dispatchers.IO).launch {
            val feedbackEmail = "support@feedback.example"
            val selectorIntent = Intent(Intent.ACTION_SEND).apply {
                type = "*/*"
                putExtra(Intent.EXTRA_EMAIL, arrayOf(feedbackEmail))
                putExtra(Intent.EXTRA_SUBJECT, title)
                putExtra(Intent.EXTRA_TEXT, text)
            }
            // Only apps that can handle mailto: links are offered
            val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            // The mailto SENDTO intent is used only to discover which apps handle email. The
            // payload that is actually sent is the SEND intent above.
            val resolveInfos = context.packageManager.queryIntentActivities(
                emailIntent,
                PackageManager.GET_INTENT_FILTERS or PackageManager.MATCH_DEFAULT_ONLY
            )
            val intentList = ArrayList<Intent>()
            for (info in resolveInfos) {
                val activityInfo = info.activityInfo
                // Each matching app gets its own copy of the SEND intent with an explicit package
                // and component, so the chooser lists only those apps.
                val targetedIntent = Intent(selectorIntent)
                targetedIntent.setPackage(activityInfo.packageName)
                targetedIntent.component =
                    ComponentName(activityInfo.packageName, activityInfo.name)
                intentList.add(targetedIntent)
            }
            // Build chooser
            if (intentList.isNotEmpty()) {
                // The first targeted intent becomes the chooser's main intent, and the rest go in
                // as EXTRA_INITIAL_INTENTS. With three mail apps, that is one main intent plus two
                // initial ones.
                val finalIntent = intentList.removeAt(0)
                val chooserIntent = Intent.createChooser(finalIntent, chooseTitle).apply {
                    putExtra(
                        Intent.EXTRA_INITIAL_INTENTS,
                        intentList.toTypedArray<Parcelable>()
                    )
                }
                CoroutineScope(Dispatchers.Main).launch {
                    // Sets reportPending on the main thread, so the resume after returning from
                    // the mail app shows the sheet.
                    feedbackCallback.onFeedbackSucceeded()
                }
                context.startActivity(chooserIntent)
            } else {
                CoroutineScope(Dispatchers.Main).launch {
                    // If no app handles mailto, no chooser is opened and only the failure toast
                    // appears.
                    feedbackCallback.onFeedbackFailed()
                }
            }
        }
    }

    companion object {
        private const val TAG = "DetailReport"

        @JvmStatic
        fun setDescription(view: TextView, appName: String) {
            val description = view.context.resources.getString(
                StringIds.report_let_us_know_desc
            )
            view.text = String.format(description, appName)
        }
    }
}
