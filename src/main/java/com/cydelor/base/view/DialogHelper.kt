/*
 * Builds and shows the app's dialogs: a loading dialog that can't be cancelled, with an image
 * loaded through Glide, and confirm dialogs whose texts keep the layout's own values when an empty
 * string is passed. In both confirm variants, cancel only dismisses the dialog, while confirm
 * dismisses it and then runs the yes callback. DialogHelper forwards to these top-level functions
 * as @JvmStatic members, so Java can call them as static methods. showExitDialog and
 * showTitledExitDialog pass no button labels, so the layout's default labels stay.
 */
package com.cydelor.base.view

import android.app.Activity
import android.app.Dialog
import android.text.TextUtils
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.cydelor.base.Drawables
import com.cydelor.base.Ids
import com.cydelor.base.LayoutIds
import com.cydelor.base.StyleRes

/**
 * The caller owns the returned dialog and must show and dismiss it; because it can't be cancelled,
 * the back key and outside taps leave it open.
 */
fun createLoadingDialog(context: Activity): Dialog {
    val dlg = Dialog(context, StyleRes.loadingDialogStyle)
    dlg.setCancelable(false)
    dlg.setContentView(LayoutIds.loadingDialogLayout)
    val imgView: ImageView = dlg.findViewById(Ids.loadingView)
    // Glide ties this request to the Activity's lifecycle, so the load stops when that Activity is
    // destroyed.
    Glide.with(context)
        .applyDefaultRequestOptions(RequestOptions())
        .asDrawable()
        .load(Drawables.loadingDrawable)
        .into(imgView)
    return dlg
}

fun showConfirmDialog(context: Activity, confirm: String = "", cancel: String = "", yes: () -> Unit) {
    val dlg = PopupDialog(context)
    val contentView = LayoutInflater.from(context).inflate(LayoutIds.confirmDialogLayout, null, false)
    dlg.setContentView(contentView)
    val confirmBtn: TextView = dlg.findViewById(Ids.confirmButton)
    // An empty label, which is the default, leaves the text set in the layout.
    if (!TextUtils.isEmpty(confirm)) {
        confirmBtn.text = confirm
    }
    val cancelBtn: TextView = dlg.findViewById(Ids.cancelButton)
    if (!TextUtils.isEmpty(cancel)) {
        cancelBtn.text = cancel
    }
    cancelBtn.setOnClickListener {
        dlg.dismiss()
    }
    // Dismissing before calling yes() means the callback runs once the dialog is already closing.
    confirmBtn.setOnClickListener {
        dlg.dismiss()
        yes()
    }
    dlg.show()
}

fun showTwoLineDialog(context: Activity, title: String = "", subtitle: String = "", confirm: String = "", cancel: String = "", yes: () -> Unit) {
    val dlg = PopupDialog(context)
    val contentView = LayoutInflater.from(context).inflate(LayoutIds.confirmDialogLayout, null, false)
    dlg.setContentView(contentView)
    val titleTv: TextView = dlg.findViewById(Ids.titleText)
    if (!TextUtils.isEmpty(title)) {
        titleTv.text = title

    }
    val subtitleTv: TextView = dlg.findViewById(Ids.subtitleText)
    if (!TextUtils.isEmpty(subtitle)) {
        subtitleTv.text = subtitle
    }
    val confirmBtn: TextView = dlg.findViewById(Ids.confirmButton)
    if (!TextUtils.isEmpty(confirm)) {
        confirmBtn.text = confirm
    }
    val cancelBtn: TextView = dlg.findViewById(Ids.cancelButton)
    if (!TextUtils.isEmpty(cancel)) {
        cancelBtn.text = cancel
    }
    cancelBtn.setOnClickListener {
        dlg.dismiss()
    }
    confirmBtn.setOnClickListener {
        dlg.dismiss()
        yes()
    }
    dlg.show()
}

/** The dialogs above by the names their callers use. */
object DialogHelper {
    @JvmStatic
    fun createLoadingDialog(context: Activity): Dialog = com.cydelor.base.view.createLoadingDialog(context)

    @JvmStatic
    fun showExitDialog(context: Activity, yes: () -> Unit) = showConfirmDialog(context, yes = yes)

    @JvmStatic
    fun showTitledExitDialog(context: Activity, title: String, subtitle: String, yes: () -> Unit) =
        showTwoLineDialog(context, title, subtitle, yes = yes)
}
