package com.cydelor.base.view.aitask

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import com.cydelor.base.view.PopupDialog
import picture.editor.pictureeditor.pics.fx.R

/**
 * Asks what to do with a template task that is still running. [onSelected] gets 0 for the left
 * choice (give up; a Running dialog's left choice only closes it) and 1 for the right one (wait in
 * background, or view the running task).
 */
class TaskStateAlterDialog(context: Context, type: DialogType, private val onSelected: (Int) -> Unit) : PopupDialog(context) {
    init {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_task_state, null, false)
        setContentView(view)
        view.findViewById<TextView>(R.id.task_state_title).setText(
            if (type == DialogType.Retain) R.string.task_state_retain_title else R.string.task_state_running_title
        )
        if (type == DialogType.Running) {
            view.findViewById<TextView>(R.id.task_state_left).setText(android.R.string.cancel)
            view.findViewById<TextView>(R.id.task_state_right).setText(R.string.task_state_view)
        }
        view.findViewById<TextView>(R.id.task_state_left).setOnClickListener {
            dismiss()
            if (type == DialogType.Retain) onSelected(0)
        }
        view.findViewById<TextView>(R.id.task_state_right).setOnClickListener { dismiss(); onSelected(1) }
    }
}
