/*
 * Shows the settings screen and routes each row tap to an action: language choice, sharing,
 * rating, web pages for policy, terms and unsubscribing, the subscribe page, or a hidden tap
 * counter that turns on logging. On creation the view wiring runs first, then a coroutine merges
 * the languages from the cached config with those in the bundled asset and fills in the current
 * language label. Picking a language in the dialog stores the choice and relaunches this same
 * route with the "setLanguage" extra. With that extra set, the back action closes the stored home
 * activity and reopens home. Lifecycle callbacks share returnState and isPaused to decide on a
 * delayed toast.
 */
package com.cydelor.other.setting

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import analytics.Analytics
import androidx.lifecycle.lifecycleScope
import appinfo.AppInfo
import category.CategoryUtils
import com.google.gson.Gson
import com.cydelor.base.AppConfigCache
import com.cydelor.base.BaseEditActivity
import com.cydelor.base.CountryCodeStore
import com.cydelor.base.KeyValueStore
import com.cydelor.base.RouterHelper
import com.cydelor.base.bean.LanguageBean
import com.cydelor.base.bean.LanguageConfig
import com.cydelor.base.dialog.LanguageDialog
import com.cydelor.base.engine.addClickEffect
import com.cydelor.base.manager.VipManager
import com.cydelor.base.util.ARouterHelper
import com.cydelor.base.util.GradientTextUtils
import com.cydelor.base.util.RateUtils
import com.cydelor.common.utils.AppContextHolder
import com.cydelor.common.utils.FileUtils2
import com.cydelor.common.utils.Logger2
import com.cydelor.common.utils.NetworkUtils
import com.cydelor.common.utils.StatLogger
import com.cydelor.moblie.universal_track.UniversalTracker
import com.cydelor.moblie.universal_track.bean.CommendData
import immersion.ImmersionCallback
import java.util.HashSet
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import res.R
import toast.ToastUtils

/**
 * Handles its own clicks through View.OnClickListener, so every clickable row is routed through
 * the single onClick switch on view id.
 */
class SettingActivity : BaseEditActivity(),View.OnClickListener,ImmersionCallback {

    companion object

    /**
     * Tap counter for the hidden row. It never goes above 7, so the thresholds 3 and 6 each fire
     * once per activity instance.
     */
    private var plutusLogClickCount = 0

    /**
     * Created empty in initViews and filled later on the main thread by getLanguageBeans. Because
     * it is a HashSet, entries that LanguageBean's equality treats as equal collapse into one.
     * Stays empty until the coroutine finishes, and the language dialog does not open until then.
     */
    var languageBeanSet: MutableSet<LanguageBean>? = null
        private set

    private val setPlutusLogVisible: ImageView by lazy { findViewById(R.id.set_googleplay_server) }
    private val vipContainer: RelativeLayout by lazy { findViewById(R.id.vipContainer) }


    private val mLanguageValue: TextView by lazy { findViewById(R.id.set_language_value) }
    private val mLanguage: FrameLayout by lazy { findViewById(R.id.set_language_layout) }

    private val mFlShare: FrameLayout by lazy { findViewById(R.id.set_share_layout) }
    private val mRateUs: FrameLayout by lazy { findViewById(R.id.set_rateus_layout) }
    private val mPrivacyPolicy: FrameLayout by lazy { findViewById(R.id.set_privacypolicy_layout) }
    private val mTermsService: FrameLayout by lazy { findViewById(R.id.set_termsservice_layout) }
    private val mUnSubscribe: FrameLayout by lazy { findViewById(R.id.set_cancelsubscription_layout) }
    private val tvAppVersion: TextView by lazy { findViewById(R.id.set_app_version) }

    /**
     * Cleared in onResume and set in onPause. The delayed toast check reads it to tell whether the
     * screen stayed in front for the whole delay.
     */
    private var isPaused = false
    /**
     * True only when this screen was relaunched by its own language dialog. onBackPressed then
     * rebuilds home so the new language takes effect there.
     */
    private var shouldSetLanguage = false

    /**
     * onStart moves it from 1 to 2. onResume's delayed check shows the return toast only at 2 and
     * then resets it to 0, so the toast shows at most once per transition.
     */
    private var returnState = 0

    private var destroyed: Boolean? = false

    /**
     * Fallback values used when no loaded language code contains the device language.
     */
    var currentLanguageName = "English"
    var currentLanguageCode = "en"

    override fun getPagePath(): String {
        return "/other/setting"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ac_setting)

        // Read before initViews, so onBackPressed sees the flag for the whole life of this
        // instance.
        shouldSetLanguage = intent.getBooleanExtra("setLanguage", false)
        initViews()
        Analytics.onEvent("setting_show")
    }

    /**
     * Runs the JSON parsing and the asset read on Dispatchers.IO. Results go into a local list
     * first and are merged into languageBeanSet on Main, so the set and the views are touched only
     * on the UI thread. Cached config entries are added before the asset entries.
     */
    private fun getLanguageBeans() {
        try {
            lifecycleScope.launch {
                withContext(Dispatchers.IO) {
                    val gson = Gson()
                    val loaded = ArrayList<LanguageBean>()
                    val storeConfig = AppConfigCache.getLanguageConfig("")
                    // An empty cached config skips straight to the bundled asset list.
                    if (!TextUtils.isEmpty(storeConfig)) {
                        val languageConfig = gson.fromJson(storeConfig, LanguageConfig::class.java)
                        languageConfig?.let { config ->
                            config.lg?.let {
                                if (!it.isNullOrEmpty()) {
                                    loaded.addAll(it)
                                }
                            }
                        }
                    }
                    //本地的
                    val languageConfig: LanguageConfig = gson.fromJson(
                        FileUtils2.readAssetText(
                            this@SettingActivity,
                            "language/config.json"
                        ), LanguageConfig::class.java
                    )
                    languageConfig.lg?.let {
                        if (!it.isNullOrEmpty()) {
                            loaded.addAll(it)
                        }
                    }
                    // The label and the shared set must be updated on the UI thread, hence the
                    // switch back to Main.
                    withContext(Dispatchers.Main) {
                        languageBeanSet?.addAll(loaded)
                        val currentLang = Locale.getDefault().language
                        // Uses a substring match on the code, and the loop does not stop at the
                        // first hit. For example, with device language "pt" and codes "pt" and
                        // "pt-BR" both present, whichever comes last in HashSet order sets the
                        // current name and code.
                        languageBeanSet?.forEach { languageBean ->
                            if (languageBean.c?.contains(
                                    currentLang
                                ) == true
                            ) {
                                currentLanguageName = languageBean.t.toString()
                                currentLanguageCode = languageBean.c.toString()
                            }
                        }
                        // The matched name is passed through AppConfigCache.getLanguageName. The
                        // label changes only when that returns a non-empty string; otherwise it
                        // keeps its layout text.
                        val languageName: String? =
                            AppConfigCache.getLanguageName(currentLanguageName)
                        if (!TextUtils.isEmpty(languageName) && languageName != "") {
                            mLanguageValue.text = languageName
                        }
                    }
                }
            }
        } catch (e: Exception) {}
    }

    private fun initViews() {
        val view: View = findViewById(R.id.set_toolbar)
        val statusBarHeight = statusBarHeightNotch
        val cachedStatusBarHeight = CategoryUtils.statusBarHeight
        // Sets the toolbar to the notch-aware status bar height when CategoryUtils has no cached
        // height, or when the cached height differs from the current one.
        if (cachedStatusBarHeight == null || statusBarHeight != cachedStatusBarHeight) {
            view.layoutParams.height = statusBarHeightNotch
        }

        // title with gradient text
        val title = resources.getString(R.string.upgrade)
        val centerTitle = findViewById<TextView>(R.id.centerTitle)
        centerTitle.text = title
        val length = centerTitle.paint.measureText(title)
        GradientTextUtils.setGradient(centerTitle, R.color.upgrade_gradient_start, R.color.upgrade_gradient_end)

        vipContainer.addClickEffect()
        // Must be created before getLanguageBeans. The coroutine adds through a safe call, so a
        // null set would silently receive nothing.
        languageBeanSet = HashSet()
        getLanguageBeans()
        vipContainer.setOnClickListener(this)
        setPlutusLogVisible.setOnClickListener(this)
        val version: String = resources.getString(R.string.app_version) + AppInfo.getVersionName(this.applicationContext)
        tvAppVersion.text = version

        val backImageView: View = findViewById<ImageView>(R.id.setting_back_view)
        val mainBackImageView = backImageView.addClickEffect()
        mainBackImageView.setOnClickListener(this)

        mLanguage.setOnClickListener(this)
        mFlShare.setOnClickListener(this)
        mRateUs.setOnClickListener(this)
        mPrivacyPolicy.setOnClickListener(this)
        mTermsService.setOnClickListener(this)
        mUnSubscribe.setOnClickListener(this)

    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings home to the front and removes activities above it if it is
     * already in the back stack.
     */
    private fun openHome() {
        val builder = RouterHelper.getInstance()
            .build("/home/main")
        builder.withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        ARouterHelper.navigateOptional(builder, this, true)
    }

    private fun trackClick(function: String) {
        Analytics.onEvent("setting_click", "function", function)
    }

    /**
     * Builds a plain-text ACTION_SEND intent with the share message plus a newline and a store
     * link. It is wrapped in a chooser so the user picks the target app.
     */
    private fun shareApp() {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.type = "text/plain"
        var shareMessage = getString(R.string.share_content) + "\n"
        shareMessage =
            shareMessage + "https://play.google.com/store/apps/details?id=APP_PACKAGE_ID&referrer=utm_source%3Dsetting_share"
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage)
        val shareDialog = Intent.createChooser(sendIntent, this.resources.getText(R.string.share_send_to))
        startActivity(shareDialog)
    }

    /**
     * Preselects the code from CountryCodeStore if any loaded bean's code contains it; otherwise
     * it falls back to currentLanguageCode from getLanguageBeans. Any exception, including the
     * non-null assertion on the set, is logged instead of crashing.
     */
    private fun showLanguageDialog() {
        try {
            if (languageBeanSet!!.size > 0) {
                val languageDialog = LanguageDialog(false)
                var localCode: String = CountryCodeStore.getLanguage2()
                var hasMatch = false
                languageBeanSet?.forEach { languageBean ->
                    if (languageBean.c?.contains(localCode) == true) hasMatch = true
                }
                if (!hasMatch) localCode = currentLanguageCode

                var selectedLanguageCode = localCode

                val languageValue = findViewById<TextView>(R.id.set_language_value)
                languageDialog.setOnLanguageSelectListener(object : LanguageDialog.OnLanguageSelectListener {
                    override fun onClose() {}
                    // There are three outcomes. An empty code stores nothing. The same code as the
                    // preselected one records change result 2. A different code saves the language
                    // and display name, reports it, and records result 1. In every case pending is
                    // cleared and this screen is relaunched.
                    override fun onLanguageSelected(title: String?, code: String?) {
                        languageValue.text = title
                        var cause = code

                        if (TextUtils.isEmpty(code) || code == selectedLanguageCode) {
                            if (!TextUtils.isEmpty(code) && code == selectedLanguageCode) {
                                KeyValueStore.setLanguageChangeResult(2)
                            }
                        } else {
                            // The display name is saved only when it is non-empty and differs from
                            // the previously selected code.
                            if (!TextUtils.isEmpty(title) && title != selectedLanguageCode) {
                                AppConfigCache.setLanguageName(title!!)
                            }
                            CountryCodeStore.saveLanguage(code)
                            Logger2.d(
                                "FirebaseAnalytics",
                                "language = $code"
                            )
                            // The language is sent as a user property only once the tracker
                            // reports it is initialized; otherwise this step is skipped.
                            if (UniversalTracker.getInstance().isInitialized()) {
                                val pluteData = CommendData()
                                pluteData.setExeCommend("add_user_property")
                                val bundle = Bundle()
                                bundle.putString("language", code)
                                pluteData.setCommendData(bundle)
                                UniversalTracker.getInstance().sendCommand("FireBase", pluteData)
                            }
                            // Only the analytics value maps "eo" to "en". The code saved through
                            // CountryCodeStore keeps "eo".
                            if (cause == "eo") {
                                cause = "en"
                            }
                            Analytics.onEvent("main_language_select", "cause", cause.toString())
                            KeyValueStore.setLanguageChangeResult(1)
                        }

                        KeyValueStore.setLanguagePending(false)
                        // Reopens this route with setLanguage true, so the new instance knows to
                        // rebuild home when the user leaves it.
                        val builder = RouterHelper.getInstance().build("/other/setting")
                        builder.withBoolean("setLanguage", true)
                        ARouterHelper.navigateOptional(builder, this@SettingActivity, true)
                    }
                })
                languageDialog.setData(languageBeanSet!!.toList(), selectedLanguageCode)
                languageDialog.show(supportFragmentManager, "LanguageDialog")
            }
        } catch (e: Exception) {
            Logger2.e("SettingActivity", e)
        }
    }

    /**
     * When the language changed, the old home activity is finished and a new one opened before the
     * normal back handling closes this screen.
     */
    override fun onBackPressed() {
        if (shouldSetLanguage) {
            CategoryUtils.homeActivity?.apply { finish() }
            openHome()
        }
        super.onBackPressed()
    }

    /**
     * A null view throws here because of the non-null assertion.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.setting_back_view -> {
                onBackPressed()
            }
            R.id.set_language_layout -> {
                trackClick("language")
                showLanguageDialog()
            }
            R.id.set_share_layout -> {
                shareApp()
                trackClick("share")
            }
            R.id.set_rateus_layout -> {
                // The rate dialog needs a connection, but the click is tracked either way.
                if (NetworkUtils.isNetworkAvailable(this)) {
                    RateUtils.showRateDialog(this, "settingpage", AppConfigCache.getShowCountForThisVersion(0))
                }
                trackClick("rate")
            }
            R.id.set_privacypolicy_layout -> {
                val builder = RouterHelper.getInstance()
                    .build("/other/web")
                    .withString("http", "https://res.example/aboutus/src/app_privacy.html")
                ARouterHelper.navigateOptional(builder, this)
                trackClick("privacy_policy")
            }
            R.id.set_termsservice_layout -> {
                val builder = RouterHelper.getInstance()
                    .build("/other/web")
                    .withString("http", "https://res.example/aboutus/src/app_terms.html")
                ARouterHelper.navigateOptional(builder, this)
                trackClick("terms_service")
            }
            // The web page receives a title through the "text" extra in addition to the URL.
            R.id.set_cancelsubscription_layout -> {
                trackClick("unsubscribe")
                val builder = RouterHelper.getInstance()
                    .build("/other/web")
                    .withString("text", getString(R.string.cancel_subscription))
                    .withString(
                        "http",
                        "https://support.google.com/googleplay/answer/7018481?hl=zh-Hans&co=GENIE.Platform%3DDesktop"
                    )
                ARouterHelper.navigateOptional(builder, this)
            }
            R.id.vipContainer -> {
                val builder = RouterHelper.getInstance()
                    .build("/other/subscribe")
                    .withString("open_from", "banner")
                ARouterHelper.navigateOptional(builder, this)
                trackClick("purchase")
            }
            // Trace: taps 1 to 7 move the count from 1 to 7, and later taps leave it at 7. The
            // third tap enables StatLogger, and the sixth tap enables tracker logging.
            R.id.set_googleplay_server->{
                // repeated taps switch on debug logging
                plutusLogClickCount = if(plutusLogClickCount > 6)  plutusLogClickCount else plutusLogClickCount +1
                if (plutusLogClickCount == 3) {
                    StatLogger.setEnabled(true)
                    Log.d("SettingActivity","You Are Open FirebaseStat Log")
                }
                if (plutusLogClickCount == 6) {
                    //开启Plutus日志 开启时传true
                    UniversalTracker.getInstance().setLogEnabled(true)
                    Log.d("SettingActivity","You Are Open Plutus Log")
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        destroyed = false
    }

    override fun onPause() {
        super.onPause()
        isPaused = true
    }

    /**
     * The runnable runs 1000 ms later, if mHandler is non-null. isPaused is cleared right after
     * posting, so the check passes only if no onPause happens within that second.
     */
    override fun onResume() {
        super.onResume()

        mHandler?.postDelayed({
            if (!isPaused && returnState == 2) {
                returnState = 0
                ToastUtils.show(applicationContext, getString(R.string.return_toast))
            }
        }, 1000)

        isPaused = false

        // Subscribers do not see the banner. For others the banner shows, and the shown flag is
        // written once, only when it was still false.
        if (VipManager.isVip(false)) {
            vipContainer.visibility = View.GONE
        } else {
            vipContainer.visibility = View.VISIBLE
            if (!KeyValueStore.getInstance().isVipBannerShown(AppContextHolder.getContext())) {
                KeyValueStore.getInstance().setVipBannerShown(AppContextHolder.getContext(), true)
            }
        }
    }

    /**
     * onStart runs before onResume, so by the time onResume posts its check, a pending state of 1
     * has already become 2.
     */
    override fun onStart() {
        super.onStart()
        if (returnState == 1) {
            returnState = 2
        }
    }
}
