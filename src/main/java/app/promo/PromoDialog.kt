/*
 * Non-cancelable promo dialog that forwards button taps to a PromoListener. The primary button
 * calls onPrimary and then closes the dialog, while the secondary area only calls onSecondary.
 * dismiss clears the listener, so a reused dialog needs setListener again.
 */
package app.promo

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.cydelor.common.utils.WindowUtils
import com.cydelor.home.HomeResourceIds
import com.cydelor.home.HomeResourceStyles
import com.cydelor.home.LayoutRes

class PromoDialog @JvmOverloads constructor(context: Context, themeResId: Int = 0) :
    Dialog(context, HomeResourceStyles.DialogTheme) {

    private var listener: PromoListener? = null
    constructor(context: Context,
                listener: PromoListener) : this(
        context,
    ) {
        this.listener = listener
    }

    init {
        setContentView(LayoutRes.dialog_promo)
        WindowUtils.instance.configureWindow(window)
    }

    private fun onNoopClick(v: View) {

    }

    private fun onPrimaryClick(v: View) {
        // onPrimary must run before dismiss, which sets the listener to null.
        listener?.onPrimary()
        dismiss()
    }


    private fun onSecondaryClick(v: View) {
        // Does not dismiss; closing is left to the listener.
        listener?.onSecondary()
    }

    override fun dismiss() {
        super.dismiss()
        listener = null
    }

    fun setListener(listener: PromoListener?) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowUtils.instance.configureWindow(window)
        // Back press and outside taps cannot close it.
        setCancelable(false)
        // The empty handler makes the content clickable, so taps on it are consumed and do
        // nothing.
        findViewById<View>(HomeResourceIds.layout_content).setOnClickListener { view ->
            // 处理点击事件的逻辑
            onNoopClick(view)

        }

        findViewById<View>(HomeResourceIds.btn_primary).setOnClickListener { view ->
            // 处理点击事件的逻辑
            onPrimaryClick(view)
        }
        findViewById<ViewGroup>(HomeResourceIds.layout_secondary).setOnClickListener { v ->
            // 处理点击事件的逻辑
            onSecondaryClick(v)
        }
    }

    override fun onStart() {
        super.onStart()
        // Refreshes the window on every start, after configureWindow has run in init and onCreate.
        WindowUtils.instance.refreshWindow(window)
    }

    companion object {
        interface PromoListener {
            fun onPrimary()
            fun onSecondary()
        }
    }

}
