package com.cydelor.home.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import analytics.Analytics
import category.CategoryUtils
import com.google.android.material.appbar.AppBarLayout
import com.cydelor.base.AppConfigCache
import com.cydelor.base.BaseEditActivity
import com.cydelor.base.RouterHelper
import com.cydelor.base.bean.BannerItem
import com.cydelor.base.isBannerGroup
import com.cydelor.base.manager.TemplateListManager
import com.cydelor.base.manager.TemplateSourceManager
import com.cydelor.base.util.ARouterHelper
import com.cydelor.base.view.banner.Banner
import com.cydelor.base.view.banner.HomeBannerDialog
import com.cydelor.base.view.banner.HomeBannerView
import com.cydelor.home.HomeItemDecoration
import com.cydelor.home.ItemSpacingDecoration
import com.cydelor.home.main.adapter.TemplatesViewHolder
import com.cydelor.home.main.recommend.RecommendMaterialDialogManager
import com.cydelor.home.main.recommend.TemplatesRecommendDialog
import com.cydelor.home.main.view.AiPhotoHomeBanner
import com.cydelor.home.main.view.AiPhotoHomeBannerAdapter
import com.cydelor.home.main.view.ConfirmDialog
import com.cydelor.store.extension.model.TemplateGroup
import com.cydelor.store.extension.model.TemplateItem
import com.jeremyliao.liveeventbus.LiveEventBus
import immersion.ImmersionCallback
import picture.editor.pictureeditor.pics.fx.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Home (/home/main): the server banners, the AI banner group, the entry to AI portraits and one
 * row per template group. A template opens its preview (/home/detail), "View all" the whole group
 * (/home/main/secondary); the top bar opens search, my stories and settings.
 */
class AiPhotoHomeActivity : BaseEditActivity(), ImmersionCallback {

    private lateinit var aiBannerView: Banner<BannerItem, AiPhotoHomeBannerAdapter>
    private lateinit var groupList: RecyclerView
    private lateinit var loadingView: View
    private lateinit var retryView: View
    private val groups = mutableListOf<TemplateGroup>()
    private val groupAdapter = GroupAdapter()
    private val rowPool = RecyclerView.RecycledViewPool()
    private val rowDecoration by lazy { ItemSpacingDecoration(resources.getDimensionPixelOffset(R.dimen.home_item_spacing_horizontal)) }
    private var aiBanner: AiPhotoHomeBanner? = null

    override fun getPagePath(): String = "/home/main"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ai_photo_home)
        CategoryUtils.homeActivity = this
        // What is left of the start chain under home closes (the splash through its close event,
        // the page that opened home), so quitting home leaves the app.
        LiveEventBus.get("finishSplashLoading", String::class.java).post("close")
        CategoryUtils.currentActivity?.finish()
        CategoryUtils.currentActivity = null
        findViewById<View>(R.id.status_bar).layoutParams.height = getStatusBarHeightNotch()

        aiBannerView = findViewById(R.id.home_ai_banner)
        groupList = findViewById(R.id.rv_home_groups)
        loadingView = findViewById(R.id.home_loading)
        retryView = findViewById(R.id.tv_home_retry)

        findViewById<View>(R.id.tv_home_search).setOnClickListener { navigate("/home/search") }
        findViewById<View>(R.id.tv_home_story).setOnClickListener { navigate("/other/mystory") }
        findViewById<View>(R.id.tv_home_setting).setOnClickListener { navigate("/other/setting") }
        findViewById<View>(R.id.tv_home_magic).setOnClickListener { navigate("/gallery/magiccreation") }
        retryView.setOnClickListener { loadTemplates() }
        val bannerView = findViewById<HomeBannerView>(R.id.home_banner_view)
        lifecycle.addObserver(bannerView)
        findViewById<AppBarLayout>(R.id.app_bar).addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, offset ->
            bannerView.setAppBarisExpand(offset == 0)
        })
        bannerView.loadData()

        groupList.layoutManager = LinearLayoutManager(this)
        groupList.addItemDecoration(HomeItemDecoration(this))
        groupList.adapter = groupAdapter
        loadTemplates()
        Analytics.onEvent("main_show")
    }

    private fun navigate(path: String) {
        ARouterHelper.navigateOptional(RouterHelper.getInstance().build(path), this)
    }

    private fun loadTemplates() {
        loadingView.visibility = View.VISIBLE
        retryView.visibility = View.GONE
        TemplateSourceManager.getInstance().loadTemplateGroups(this, { list ->
            if (!isActivityDestroyed()) showGroups(list)
        }, {
            if (!isActivityDestroyed()) {
                loadingView.visibility = View.GONE
                retryView.visibility = if (groups.isEmpty()) View.VISIBLE else View.GONE
            }
        })
    }

    /**
     * The AI banner group goes to the banner, a group of type 121 is the promotion popup, and
     * every other group with templates left after the dislike filter becomes a row.
     */
    private fun showGroups(list: List<TemplateGroup>) {
        loadingView.visibility = View.GONE
        TemplateListManager.templateGroups.clear()
        TemplateListManager.templateGroups.addAll(list)
        TemplateListManager.templateItems.clear()
        TemplateListManager.templateItems.addAll(list.flatMap { it.resourceList ?: emptyList() })
        RecommendMaterialDialogManager.getInstance().setNewGroupData(list.toMutableList())
        var popup: TemplateGroup? = null
        val rows = mutableListOf<TemplateGroup>()
        for (group in list) {
            when {
                group.isBannerGroup() -> bindAiBanner(group)
                group.groupType == 121 -> if (popup == null) popup = group
                else -> {
                    val templates = TemplateListManager.filterList(group.resourceList, 2, true)
                    if (templates.isNotEmpty()) rows.add(group.copy(resourceList = templates.toMutableList()))
                }
            }
        }
        groups.clear()
        groups.addAll(rows)
        groupAdapter.notifyDataSetChanged()
        retryView.visibility = if (groups.isEmpty()) View.VISIBLE else View.GONE
        scrollToPresetGroup()
        popup?.let { showPromotionDialog(it) }
        if (!openDeepLinkTemplate()) showRecommendDialog()
    }

    /**
     * A deferred deep link stores the id of the template it points at; once the templates are
     * loaded that template's preview opens, once.
     */
    private fun openDeepLinkTemplate(): Boolean {
        val resId = AppConfigCache.getDeeplinkResId("")?.toIntOrNull() ?: return false
        val group = TemplateListManager.templateGroups.firstOrNull { g -> g.resourceList?.any { it.resId == resId } == true }
            ?: return false
        AppConfigCache.setDeeplinkResId("")
        openTemplate(group, group.resourceList!!.first { it.resId == resId })
        return true
    }

    private fun bindAiBanner(group: TemplateGroup) {
        if (group.resourceList.isNullOrEmpty()) return
        aiBannerView.visibility = View.VISIBLE
        val banner = aiBanner ?: AiPhotoHomeBanner(aiBannerView, this).also { aiBanner = it }
        banner.setTemplateClickListener { template -> openTemplate(group, template) }
        banner.bind(group)
    }

    /** The style picked in the style guide moves its row to the top of the list. */
    private fun scrollToPresetGroup() {
        val preset = intent.getStringExtra("home_preset_group_name")
        if (preset.isNullOrEmpty()) return
        val index = groups.indexOfFirst { it.groupName == preset }
        if (index > 0) groupList.scrollToPosition(index)
    }

    private fun showPromotionDialog(group: TemplateGroup) {
        if (shownPromotion || group.resourceList.isNullOrEmpty()) return
        shownPromotion = true
        HomeBannerDialog.newInstance(group).showBanner(supportFragmentManager, null)
    }

    /** The recommended templates pop up at most once a day. */
    private fun showRecommendDialog() {
        val data = AppConfigCache.getHomeTemplatesRecommendData("")
        if (data.isNullOrEmpty()) return
        val today = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        if (AppConfigCache.getHomeTemplatesShownDay("") == today) return
        val templates = TemplateListManager.templateGroups.flatMap { it.resourceList ?: emptyList() }
        val items = TemplatesRecommendDialog.parseItems(data)
        items.forEach { item -> if (item.template == null) item.template = templates.firstOrNull { it.resId == item.id } }
        if (items.none { it.template != null }) return
        val dialog = TemplatesRecommendDialog(this)
        dialog.setOwnerActivity(this)
        dialog.setItems(items)
        dialog.setOnTryListener { template -> openTemplate(null, template) }
        dialog.show()
        AppConfigCache.setHomeTemplatesShownDay(today)
    }

    private fun openTemplate(group: TemplateGroup?, template: TemplateItem) {
        val list = group?.resourceList ?: TemplateListManager.templateGroups.firstOrNull {
            it.resourceList?.contains(template) == true
        }?.resourceList ?: mutableListOf(template)
        openDetail(ArrayList(list), list.indexOf(template).coerceAtLeast(0))
    }

    private fun openDetail(list: ArrayList<TemplateItem>, position: Int) {
        TemplateListManager.prepareTransfer(list, position)
        ARouterHelper.navigateWithTransition(
            RouterHelper.getInstance().build("/home/detail")
                .withInt("detail_height", groupList.rootView.height)
                .withString("key_mv_from", ""),
            this, 100
        )
    }

    private fun openGroup(group: TemplateGroup) {
        ARouterHelper.navigateOptional(
            RouterHelper.getInstance().build("/home/main/secondary").withParcelable("resource", group), this
        )
    }

    override fun onBackPressed() {
        val dialog = ConfirmDialog(this)
        dialog.setListener(object : ConfirmDialog.Listener {
            override fun onConfirm() = finish()
            override fun onCancel() {}
            override fun onDismiss() {}
        })
        dialog.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (CategoryUtils.homeActivity === this) CategoryUtils.homeActivity = null
    }

    private inner class GroupAdapter : RecyclerView.Adapter<TemplatesViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TemplatesViewHolder =
            TemplatesViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_home_group, parent, false))

        override fun getItemCount(): Int = groups.size

        override fun onBindViewHolder(holder: TemplatesViewHolder, position: Int) {
            holder.bindView(position, groups[position], ::openGroup, { group, _, index ->
                openDetail(ArrayList(group.resourceList ?: emptyList()), index)
            }, rowPool, rowDecoration)
        }
    }

    companion object {
        /** The promotion popup shows once per start of the app. */
        private var shownPromotion = false
    }
}
