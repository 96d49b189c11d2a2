/*
 * Shows LanguageBean rows in a DialogFragment and hands the choice to a listener. setData and the
 * listener must be set before the view is created, because onCreateView passes the list and
 * selected code to a new LanguageAdapter. A row tap marks that row, dismisses the dialog and
 * reports the row's title and code; the close button reports onClose and dismisses.
 */
package com.cydelor.base.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.base.bean.LanguageBean
import picture.editor.pictureeditor.pics.fx.R

/**
 * Lists the app languages and reports the one picked. The close button reports onClose.
 */
class LanguageDialog(private val cancelableByUser: Boolean = true) : DialogFragment() {

    interface OnLanguageSelectListener {
        fun onClose()
        fun onLanguageSelected(title: String?, code: String?)
    }

    private var listener: OnLanguageSelectListener? = null
    /**
     * Held only in fields, not in the arguments or saved state, so a dialog that the fragment
     * manager recreates starts with an empty list and no listener.
     */
    private var languages: List<LanguageBean> = emptyList()
    private var selectedCode: String? = null

    fun setOnLanguageSelectListener(listener: OnLanguageSelectListener?) {
        this.listener = listener
    }

    fun setData(list: List<LanguageBean>, selectedCode: String?) {
        languages = list
        this.selectedCode = selectedCode
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set only on first creation. After a restore, the saved cancelable flag stands; a
        // restored instance is built with the default true, which would otherwise override it.
        if (savedInstanceState == null) isCancelable = cancelableByUser
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_language, container, false)
        view.findViewById<View>(R.id.tv_language_close).setOnClickListener {
            listener?.onClose()
            dismissAllowingStateLoss()
        }
        val list = view.findViewById<RecyclerView>(R.id.rv_language)
        list.layoutManager = LinearLayoutManager(view.context)
        list.adapter = LanguageAdapter(languages, selectedCode) { bean ->
            dismissAllowingStateLoss()
            listener?.onLanguageSelected(bean.t, bean.c)
        }
        return view
    }

    /**
     * One row per language; the row whose code is the selected one is marked selected.
     */
    class LanguageAdapter(
        private val items: List<LanguageBean>,
        var selectedCode: String?,
        private val onPick: (LanguageBean) -> Unit
    ) : RecyclerView.Adapter<LanguageAdapter.Holder>() {

        class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val name: TextView = view.findViewById(R.id.tv_language_name)
            val sub: TextView = view.findViewById(R.id.tv_language_sub)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_language, parent, false))

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val bean = items[position]
            holder.name.text = bean.t
            holder.sub.text = bean.st
            // Comparing codes rather than positions marks the selected language's row wherever it
            // sits in the list.
            holder.itemView.isSelected = bean.c == selectedCode
            holder.itemView.setOnClickListener {
                // The new code is stored before notifyDataSetChanged rebinds every row, so the old
                // row loses its mark and the tapped one gains it before onPick runs.
                selectedCode = bean.c
                notifyDataSetChanged()
                onPick(bean)
            }
        }
    }
}
