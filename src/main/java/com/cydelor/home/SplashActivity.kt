package com.cydelor.home

import android.os.Bundle
import com.cydelor.base.BaseEditActivity
import com.cydelor.base.RouterHelper
import com.cydelor.base.util.ARouterHelper
import picture.editor.pictureeditor.pics.fx.R

/**
 * The splash screen (route /home/splash): shows the app's mark, then hands on to the loading
 * screen of the splash chain (/home/splashloading) and closes once that screen is open.
 */
class SplashActivity : BaseEditActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.home_activity_splash)
        setFinishAnim(false)
        window.decorView.post {
            if (isActivityDestroyed()) return@post
            ARouterHelper.navigateOptional(
                RouterHelper.getInstance().build("/home/splashloading").with(intent.extras), this, true
            )
        }
    }
}
