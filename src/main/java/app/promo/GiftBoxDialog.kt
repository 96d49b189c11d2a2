/*
 * Full-window, non-cancelable gift box dialog that plays a Lottie animation with a localized
 * caption and reports the user's choice through GiftBoxListener. The listener comes from the
 * secondary constructor or from setListener, and dismiss clears it, so a reused dialog needs
 * setListener again. Skip and taps on the animation only call onCancel and leave closing to the
 * listener, while unlock calls onConfirm and then closes.
 */
package app.promo

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import com.airbnb.lottie.FontAssetDelegate
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.TextDelegate
import com.cydelor.common.utils.WindowUtils
import com.cydelor.home.HomeResourceIds
import com.cydelor.home.HomeResourceStrings
import com.cydelor.home.HomeResourceStyles
import com.cydelor.home.LayoutRes
import java.util.Locale

class GiftBoxDialog @JvmOverloads constructor(
    context: Context,
    statusBarHeightNotch: Int,
    themeResId: Int = 0
) :
    Dialog(context, HomeResourceStyles.DialogTheme) {

    private var listener: GiftBoxListener? = null

    private var statusBarHeightNotch = 0

    constructor(
        context: Context,
        listener: GiftBoxListener,
        statusBarHeightNotch: Int
    ) : this(
        context,
        statusBarHeightNotch,
    ) {
        this.listener = listener
    }


    init {
        setContentView(LayoutRes.dialog_gift_box)
        WindowUtils.instance.configureWindow(window)
        this.statusBarHeightNotch = statusBarHeightNotch
    }

    private fun onCloseClick(v: View) {
        listener?.onCancel()
    }

    private fun onSkipClick(v: View) {
        listener?.onCancel()
    }

    private fun onUnlockClick(v: View) {
        listener?.onConfirm()
        // onConfirm runs before dismiss because dismiss sets the listener to null.
        dismiss()
    }

    override fun dismiss() {
        super.dismiss()
        listener = null
    }

    fun setListener(listener: GiftBoxListener?) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back press and outside taps do not close it, so the buttons and the listener are the
        // only way out.
        setCancelable(false)
        WindowUtils.instance.configureWindow(window)
        val animationView =
            findViewById<View>(HomeResourceIds.lav_gift_big_box) as LottieAnimationView
        val lottieDrawableDelegate = TextDelegate(animationView)

        val locale: Locale = context.resources.configuration.locale
        val format =
            String.format(locale, context.resources.getString(HomeResourceStrings.unlock_vip_template_for_free))

        // Replaces the animation's built-in caption with the localized string. The first argument
        // has to match the text stored in the animation for the swap to take effect.
        lottieDrawableDelegate.setText("Unlock one VIP template\r for free", format)

        animationView.setTextDelegate(lottieDrawableDelegate)
        // 创建字体代理对象
        val lottieFontDelegate: FontAssetDelegate = object : FontAssetDelegate() {
            // Every font family the animation asks for gets the same bundled Roboto Bold asset.
            override fun fetchFont(fontFamily: String?): Typeface {
                return Typeface.createFromAsset(context.assets, "fonts/Roboto-Bold.ttf")
            }
        }
        animationView.setFontAssetDelegate(lottieFontDelegate) // 设置外置字体

        // Tapping the animation itself is treated like close and only calls onCancel.
        findViewById<View>(HomeResourceIds.lav_gift_big_box).setOnClickListener { view ->
            // 处理点击事件的逻辑
            onCloseClick(view)
        }

        findViewById<View>(HomeResourceIds.btn_skip)
            .setOnClickListener { view ->
                // 处理点击事件的逻辑
                onSkipClick(view)

            }

        findViewById<View>(HomeResourceIds.btn_unlock)!!
            .setOnClickListener { view ->
                // 处理点击事件的逻辑
                onUnlockClick(view)
            }

    }

    override fun onStart() {
        super.onStart()
        // Window setup is applied in init and onCreate and refreshed again on each start.
        WindowUtils.instance.refreshWindow(window)
    }

    override fun show() {
        // The animation starts on every show, after the window is up.
        super.show()
        (findViewById<View>(HomeResourceIds.lav_gift_big_box) as LottieAnimationView).playAnimation()
    }

    companion object {
        interface GiftBoxListener {
            fun onCancel()
            fun onConfirm()
        }
    }

}
