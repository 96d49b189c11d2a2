package com.cydelor.home

import android.os.Bundle
import android.text.TextUtils
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import analytics.Analytics
import com.google.gson.Gson
import com.cydelor.base.AppConfigCache
import com.cydelor.base.BaseEditActivity
import com.cydelor.base.CountryCodeStore
import com.cydelor.base.RouterHelper
import com.cydelor.base.bean.LanguageBean
import com.cydelor.base.bean.LanguageConfig
import com.cydelor.base.dialog.LanguageDialog
import com.cydelor.base.util.ARouterHelper
import com.cydelor.common.utils.FileUtils2
import com.jeremyliao.liveeventbus.LiveEventBus
import immersion.ImmersionCallback
import picture.editor.pictureeditor.pics.fx.R

/**
 * First-run language choice (/home/splashlanguage). The languages are the server's list followed by
 * the bundled one; the current app language is preselected. Done saves the choice, ends the first
 * language choice and goes on to the first guide page.
 */
class LanguageActivity : BaseEditActivity(), ImmersionCallback {

    private lateinit var adapter: LanguageDialog.LanguageAdapter
    private var picked: LanguageBean? = null

    override fun getPagePath(): String = "/home/splashlanguage"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_language)
        val languages = loadLanguages()
        val current = CountryCodeStore.getLanguage2()
        picked = languages.firstOrNull { it.c == current } ?: languages.firstOrNull()
        adapter = LanguageDialog.LanguageAdapter(languages, picked?.c) { picked = it }
        findViewById<RecyclerView>(R.id.rv_language).apply {
            layoutManager = LinearLayoutManager(this@LanguageActivity)
            adapter = this@LanguageActivity.adapter
        }
        findViewById<android.view.View>(R.id.btn_language_done).setOnClickListener { onDone() }
        Analytics.onEvent("language_page_show")
        // The first page after the splash closes it one second after creation, as the style guide does.
        window.decorView.postDelayed({ LiveEventBus.get("finishSplashLoading", String::class.java).post("close") }, 1000)
    }

    private fun loadLanguages(): List<LanguageBean> {
        val gson = Gson()
        val result = LinkedHashSet<LanguageBean>()
        val remote = AppConfigCache.getLanguageConfig("")
        if (!TextUtils.isEmpty(remote)) {
            runCatching { gson.fromJson(remote, LanguageConfig::class.java)?.lg }.getOrNull()?.let { result.addAll(it) }
        }
        val local = FileUtils2.readAssetText(this, "language/config.json")
        gson.fromJson(local, LanguageConfig::class.java)?.lg?.let { result.addAll(it) }
        return result.filter { !it.c.isNullOrEmpty() }
    }

    private fun onDone() {
        val bean = picked
        if (bean != null) {
            CountryCodeStore.saveLanguage(bean.c)
            AppConfigCache.setLanguageCode(bean.c!!)
            bean.t?.let { AppConfigCache.setLanguageName(it) }
            Analytics.onEvent("main_language_select", "cause", bean.c!!)
        }
        AppConfigCache.clearChooseLanguageFirst()
        ARouterHelper.navigateOptional(
            RouterHelper.getInstance().build("/home/splashguide1").withString("open_from", "splash"),
            this, true
        )
    }
}
