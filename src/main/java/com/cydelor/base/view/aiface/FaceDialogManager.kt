/*
 * Caches FaceFusion dialogs per Activity, so each dialog type is built once per screen and reused
 * on later requests. The show methods look up an entry by Activity and type and, when none exists,
 * build the dialog and register it; they return the dialog without calling show. Each registered
 * DialogEntry also observes its Activity's lifecycle and drops that Activity's whole list on
 * ON_DESTROY. The create methods are uncached builders that wire up whichever confirm and cancel
 * buttons the inflated layout contains.
 */
package com.cydelor.base.view.aiface

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.cydelor.base.R
import com.cydelor.base.view.FailDialog
import com.cydelor.common.utils.DensityUtils
import java.util.IdentityHashMap

/**
 * 所有属于FaceFusion的弹窗由该工具类管理
 */
object FaceDialogManager {
    // 按Activity保存弹窗，Activity销毁时自动移除
    private val dialogsByActivity: IdentityHashMap<FragmentActivity, MutableList<DialogEntry>> =
        IdentityHashMap()

    /**
     * 开始换脸任务弹窗
     */
    fun showStartDialog(context: FragmentActivity): FailDialog {
        // Reuses this Activity's start dialog if one exists; its confirm button reopens the
        // pending result through AiFaceNavigator.
        var dialog = findDialog(context, DialogEntry.TYPE_START)
        if (dialog == null) {
            dialog = createDefaultConfirmDialog(context) {
                AiFaceNavigator.openPendingResult(context)
            }
            registerDialog(context, DialogEntry(context, dialog, DialogEntry.TYPE_START))
        }
        return dialog
    }

    /**
     * 任务处理错误弹窗
     */
    @SuppressLint("SetTextI18n")
    fun showErrorDialog(
        context: FragmentActivity,
        errorCode: Int,
        faceError: Boolean = false,
        firstLaunch: Boolean = false
    ): FailDialog {
        // 人脸错误时使用单独的错误弹窗
        if (faceError) {
            // The face error dialog is cached under its own type, so errorCode and firstLaunch
            // have no effect on it.
            return showFaceErrorDialog(context)
        }
        var dialog = findDialog(context, DialogEntry.TYPE_ERROR)
        if (dialog == null) {
            // The empty confirm action means the button only dismisses the dialog.
            dialog = createConfirmDialog(context, R.layout.layout_task_error_dialog) { }
            registerDialog(context, DialogEntry(context, dialog, DialogEntry.TYPE_ERROR))
        }
        // The message is rewritten on every call, even for a reused dialog, so it shows the latest
        // code; for example errorCode 1003 appends (1003) to the chosen string.
        if (firstLaunch) {
            val tvDesc: TextView = dialog.findViewById(R.id.tv_desc)
            tvDesc.text = "${context.resources.getString(R.string.str_task_error_first_launch)}($errorCode)"
        } else {
            val tvDesc: TextView = dialog.findViewById(R.id.tv_desc)
            tvDesc.text = "${context.resources.getString(R.string.str_task_error)}($errorCode)"
        }
        val tvConfirm: TextView = dialog.findViewById(R.id.tv_confirm)
        tvConfirm.setText(R.string.str_confirm)
        return dialog
    }

    /**
     * 人脸错误弹窗
     */
    private fun showFaceErrorDialog(context: FragmentActivity): FailDialog {
        var dialog = findDialog(context, DialogEntry.TYPE_FACE_ERROR)
        if (dialog == null) {
            // Built without createDialog: it passes 280dp converted to pixels and 0 to FailDialog,
            // and only the ll_close view dismisses it.
            val faceDialog = FailDialog(context, DensityUtils.dp2px(context, 280f), 0)
            val layout = LayoutInflater.from(context).inflate(R.layout.layout_face_error_dialog, null, false)
            faceDialog.setContentView(layout)

            val btClose: View = layout.findViewById(R.id.ll_close)
            btClose.setOnClickListener {
                faceDialog.dismiss()
            }
            dialog = faceDialog
            registerDialog(context, DialogEntry(context, dialog, DialogEntry.TYPE_FACE_ERROR))
        }
        return dialog
    }

    /**
     * 默认的确定按钮弹窗
     */
    @JvmStatic
    fun createDefaultConfirmDialog(context: Context, confirm: Runnable): FailDialog {
        return createDialog(context, R.layout.layout_start_dialog, confirm, null, null)
    }

    /**
     * 确定按钮弹窗
     */
    @JvmStatic
    fun createConfirmDialog(
        context: Context,
        layoutId: Int,
        confirm: Runnable
    ): FailDialog {
        return createDialog(context, layoutId, confirm, null, null)
    }

    /**
     * 确定+取消按钮弹窗
     */
    @JvmStatic
    fun createConfirmCancelDialog(
        context: Context,
        layoutId: Int,
        confirm: Runnable,
        cancel: Runnable
    ): FailDialog {
        return createDialog(context, layoutId, confirm, cancel, null)
    }

    /**
     *    通用弹窗样式，可自定义内容
     */
    @JvmStatic
    fun createDialog(
        context: Context,
        layoutId: Int,
        confirm: Runnable?,
        cancel: Runnable?,
        dismiss: Runnable?
    ): FailDialog {
        val layout = LayoutInflater.from(context).inflate(layoutId, null, false)
        val dialog = FailDialog(context)
        dialog.setContentView(layout)
        // Runs on every dismissal, including those triggered by the buttons below, so a confirm or
        // cancel action is always followed by the dismiss callback.
        dialog.setOnDismissListener {
            dismiss?.run()
        }

        // Buttons are optional: a layout without tv_confirm or tv_cancel simply gets no such
        // action.
        val btConfirm: View? = layout.findViewById(R.id.tv_confirm)
        btConfirm?.setOnClickListener {
            confirm?.run()
            dialog.dismiss()
        }

        val btCancel: View? = layout.findViewById(R.id.tv_cancel)
        btCancel?.setOnClickListener {
            cancel?.run()
            dialog.dismiss()
        }
        return dialog
    }

    /**
     * Matches on Activity identity rather than equals and returns the first entry of the type;
     * registerDialog is called only after this returns null, so each type appears at most once per
     * Activity.
     */
    private fun findDialog(context: FragmentActivity, type: Int): FailDialog? {
        if (!dialogsByActivity.containsKey(context)) {
            return null
        }
        val list = dialogsByActivity[context]
        if (list != null) {
            for (entry in list) {
                if (entry.type == type) {
                    return entry.dialog
                }
            }
        }
        return null
    }

    private fun registerDialog(activity: FragmentActivity, entry: DialogEntry) {
        // Each entry adds its own observer, so an Activity holding several dialogs removes its
        // list several times on destroy; the later removals find nothing.
        activity.lifecycle.addObserver(entry)
        if (!dialogsByActivity.containsKey(activity)) {
            dialogsByActivity[activity] = ArrayList()
        }
        val list = dialogsByActivity[activity]
        if (list != null) {
            list.add(entry)
        }
    }

    class DialogEntry(
        private val activity: FragmentActivity,
        val dialog: FailDialog,
        val type: Int
    ) : LifecycleObserver {

        /**
         * Removes the list for the whole Activity, not just this entry, so all of that Activity's
         * cached dialogs are released together.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun onDestroy() {
            dialogsByActivity.remove(activity)
        }

        companion object {
            const val TYPE_START = 1 // 开始试用引导
            const val TYPE_ERROR = 2 // 试用错误
            const val TYPE_FACE_ERROR = 4 // 人脸错误
        }
    }
}
