/*
 * Every entry point passes its context and its text or string resource id to ToastUtil.show
 * unchanged, so each of the names shows the same toast for the same arguments. Callers may use any
 * of them.
 */
package toast

import android.content.Context
import com.cydelor.common.utils.ToastUtil

/** Short toasts of the current app's screens, by text or by string resource. */
object ToastUtils {
    /**
     * A null context or null text is passed on as it is; what happens then is up to ToastUtil.
     */
    @JvmStatic fun show(context: Context?, text: CharSequence?) = ToastUtil.show(context, text)
    @JvmStatic fun show(context: Context?, resId: Int) = ToastUtil.show(context, resId)
    @JvmStatic fun showToast(context: Context?, text: CharSequence?) = ToastUtil.show(context, text)
    @JvmStatic fun showToast(context: Context?, resId: Int) = ToastUtil.show(context, resId)
    @JvmStatic fun showRes(context: Context?, resId: Int) = ToastUtil.show(context, resId)
    @JvmStatic fun showMessage(context: Context?, text: CharSequence?) = ToastUtil.show(context, text)
    @JvmStatic fun showMessageRes(context: Context?, resId: Int) = ToastUtil.show(context, resId)
    @JvmStatic fun showText(context: Context?, text: CharSequence?) = ToastUtil.show(context, text)
    @JvmStatic fun showToastText(context: Context?, text: CharSequence?) = ToastUtil.show(context, text)
    @JvmStatic fun showTextToast(context: Context?, text: CharSequence?) = ToastUtil.show(context, text)
}
