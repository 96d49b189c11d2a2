/*
 * Shows one template group as a RecyclerView list of cards followed by a single footer row, with
 * each card's layout picked from the item's listType and videoRatio. Binding sets the new/hot
 * badge and an optional name, then starts a coroutine that resolves a resized thumbnail URL on the
 * IO dispatcher and hands it to ImageEngine on the main thread. A shared TemplateShowTracker gets
 * the current items and RecyclerView through property setters and is told about loaded images and
 * visibility checks. The host drives refreshPlayState, onEnterPage, onLeavePage, onPause and
 * onResume; onLeavePage arms a flag so that the next onResume replays onEnterPage. A Lottie guide
 * animation is drawn only on the first card, and only while the page position is 0 and home
 * guidance is due.
 */
package com.cydelor.base.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.children
import androidx.core.view.get
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.jeremyliao.liveeventbus.LiveEventBus
import com.cydelor.base.AppConfigCache
import com.cydelor.base.CountryCodeStore
import com.cydelor.base.R
import com.cydelor.base.bean.DiversionFilmoraBean
import com.cydelor.store.extension.model.TemplateGroup
import com.cydelor.store.extension.model.TemplateItem
import com.cydelor.base.bean.TemplateItemType
import com.cydelor.base.engine.ImageEngine
import com.cydelor.base.net.ServerRequestManager
import com.cydelor.base.util.TemplateShowTracker
import com.cydelor.base.util.VibeBitmapServerUtil
import com.cydelor.common.utils.ClickGuard
import com.cydelor.common.utils.GroupNameUtils
import com.cydelor.common.utils.Logger2
import com.cydelor.common.utils.ScreenUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import category.CategoryUtils
import analytics.Analytics

/**
 * mFrom reaches only the footer, where 0 hides the logo. clickBlock receives the adapter position,
 * the clicked item and the current group. The adapter is its own click listener for template
 * cards.
 */
class TemplateListAdapter(
    private val mFrom: Int,
    groupBean: TemplateGroup,
    private val clickBlock: (Int , TemplateItem, TemplateGroup) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {

    private val logTag = "TemplateListAdapter"
    /**
     * The tracker is kept in step with items and recyclerView through their setters, and it is
     * told when a diversion image finishes, whether it loaded or failed.
     */
    private val showTracker = TemplateShowTracker()
    var group: TemplateGroup = groupBean
    /**
     * A null resourceList becomes an empty list, so only the footer is shown. Assigning a new list
     * updates the tracker but does not call notifyDataSetChanged.
     */
    var items: List<TemplateItem> = groupBean.resourceList ?: mutableListOf()
        set(value) {
            field = value
            showTracker.items = value
        }
    /**
     * This is set on attach and cleared on detach. While it is null, every walk over visible
     * holders and every click lookup does nothing.
     */
    var recyclerView: RecyclerView? = null
        set(value) {
            field = value
            showTracker.recyclerView = value
        }
    // 标志：当前 ViewPager 页是否可见
    var currentRcPageShowed = false
    /**
     * The default is 1, so the guide animation, which needs a value of 0, stays off until the host
     * sets this.
     */
    var currentPagePosition = 1
    /**
     * Only placeholder holders update this, and only while the page is showing. It changes at most
     * once per 1000 ms.
     */
    private var lastAttachTime = 0L
    private var pendingEnterPage = false  // 离开页面时设置为 true，onResume 时据此重新触发 onEnterPage

    /**
     * A property initializer does not go through its custom setter, so the first list is passed to
     * the tracker here.
     */
    init {
        showTracker.items = items
    }

    /**
     * Logs the group name, or the literal "null" when there is none, plus a diversion event, then
     * posts "toFilmora" on the "home_list_to_filmora_diversion" bus channel.
     */
    private fun openFilmora() {
        val groupName = group.groupName
        Analytics.logEvent("main_native_click", "group", groupName ?: "null")
        Analytics.logEvent("diversion_click","from","main_native")
        LiveEventBus.get<String>("home_list_to_filmora_diversion").post("toFilmora")
    }

    /**
     * One extra position holds the footer. For example, 5 items give 6 positions, and position 5
     * is the footer.
     */
    override fun getItemCount() = items.size + 1

    //设置item 类型
    override fun getItemViewType(position: Int): Int {
        // listType 1 takes priority over the ratio. After that, "1:1" gives square, "9:16" gives
        // portrait, and any other ratio, including null, gives normal. Every position at or past
        // items.size is the footer.
        if (position < items.size) {
            return if (items[position].listType == 1) {
                TemplateItemType.ITEM_TYPE_DIVERSION
            } else if (items[position].videoRatio =="1:1"){
                TemplateItemType.ITEM_TYPE_SQUARE
            }else if(items[position].videoRatio=="9:16"){
                TemplateItemType.ITEM_TYPE_PORTRAIT
            } else{
                TemplateItemType.ITEM_TYPE_NORMAL
            }
        }
        return TemplateItemType.ITEM_TYPE_FOOTER
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Going through the property setter here also passes the RecyclerView to the tracker.
        this.recyclerView = recyclerView
    }

    /**
     * The branch depends on the holder class that onCreateViewHolder built for the view type. The
     * footer never indexes items, because its position equals items.size.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is TemplateViewHolder) {

            // This stored position, not bindingAdapterPosition, decides in onViewAttachedToWindow
            // whether the guide animation plays.
            holder.bindPosition = position

            val item = items[position]
            // The new badge wins over hot. An item with neither has its badge hidden, which clears
            // a badge left over from an earlier bind of a recycled holder.
            if (item.isNew == true) {
                holder.newIcon.visibility = View.VISIBLE
                holder.newIcon.setImageResource(R.drawable.ic_template_new)
            } else if (item.isHot == true) {
                holder.newIcon.visibility = View.VISIBLE
                holder.newIcon.setImageResource(R.drawable.ic_template_hot)
            } else {
                holder.newIcon.visibility = View.GONE
            }
            if (AppConfigCache.isShowTemplateName()) {
                // Names are shown only for category 111. The name comes from a country-name lookup
                // by resShowName and falls back to a group-name lookup when that is null or empty.
                if (item.category == 111) {
                    var name = CountryCodeStore.getCountryNamesById(item.resShowName)
                    if (name.isNullOrEmpty()) {
                        name = GroupNameUtils.getTemplateGroupName(item.resShowName)
                    }
                    // Longer names are cut to 20 characters plus an ellipsis. For example, a
                    // 25-character name becomes 21 characters. A null or empty name is set as is.
                    if (!TextUtils.isEmpty(name) && name!!.length > 20) {
                        name = "${name.substring(0, 20)}…"
                        Logger2.d("homePage", "onBindViewHolder template name1:$name")
                    } else {
                        Logger2.d("homePage", "onBindViewHolder template name2:$name")
                    }
                    holder.nameView.text = name
                    holder.nameView.visibility = View.VISIBLE
                    holder.shadowView.visibility = View.VISIBLE
                } else {
                    holder.nameView.visibility = View.GONE
                    holder.shadowView.visibility = View.GONE
                }
            } else {
                holder.nameView.visibility = View.GONE
                holder.shadowView.visibility = View.GONE
            }
            // The current page-visibility flag is passed as the showing value for the image load.
            bindItemThumbnail(position, item, holder, currentRcPageShowed)
            playStartAnim(item,holder)
            // The item is not captured here. onClick resolves it from the view's adapter position
            // at click time.
            holder.itemView.setOnClickListener(this)
        } else if (holder is LogoViewHolder) {
            holder.setLogoVisible(mFrom)
        } else if (holder is PlaceholderViewHolder) {
            loadThumbnail(holder,items[position])
        }
        // This runs after every bind, including the footer.
        showTracker.flushPendingCheck()
    }
    /**
     * Every bind cancels the previous load on this holder. A load from an earlier bind of a
     * recycled holder therefore stops at its next suspension point instead of drawing the old
     * item. Alpha is reset to 1 before anything else.
     */
    protected fun bindItemThumbnail(i: Int, data: TemplateItem, holder: TemplateViewHolder, showing: Boolean) {
        holder.thumbnailView.alpha = 1.0f
        holder.thumbnailJob?.cancel()
        holder.thumbnailJob = null
        val url = data.dynamicThumbUrl
        // With no dynamic thumbnail URL the method returns early. No new load starts, and the view
        // keeps its current drawable.
        if (url == null || url.isEmpty()) {
            return
        }

        // The screen width is read on the calling thread before the coroutine starts.
        val screenWidth = ScreenUtils.getScreenWidth()

        // GlobalScope does not tie this job to any lifecycle. Only the next bind cancels it, and
        // the context check on the main thread decides whether the image is drawn.
        holder.thumbnailJob = GlobalScope.launch {
            var thumbnailUrl: String? = null

            withContext(Dispatchers.IO) {
                // Resolving the resized URL runs on the IO dispatcher. Its result may be null, and
                // a null URL is still passed on to displayThumbnail.
                thumbnailUrl = VibeBitmapServerUtil.resolveResizedUri(true, url, screenWidth)

                // webp 缩略图：http 换成 https，并拼接包名参数
                if (thumbnailUrl != null && thumbnailUrl!!.endsWith(".webp")) {
                    if (thumbnailUrl!!.contains("http://")) {
                        thumbnailUrl = thumbnailUrl!!.replace("http://", "https://")
                    }
                    thumbnailUrl += "?cp=" + holder.thumbnailView.context.packageName + "&platform=1"
                }
            }

            // View work moves to the main thread. It is skipped when the holder's context is
            // reported destroyed, so no image is loaded into a dead screen.
            withContext(Dispatchers.Main) {
                val context: Context? = holder.thumbnailView.context
                if (context == null ||  ImageEngine.isDestroyed(context)) {
                    return@withContext
                }

                Logger2.d("homePage", logTag + " thumbnailIv_url:" + thumbnailUrl + " \ngroup id:" + group.id + " adapterPos:" + holder.bindingAdapterPosition + " isCurrentRcPageShowed:" + currentRcPageShowed + " currentPagePosition:" + currentPagePosition+ " lastDrawable:" + holder.thumbnailView.drawable)
                // The item, the tracker and the showing flag are passed along with the URL, with
                // template_placeholder as the placeholder drawable.
                ImageEngine.displayThumbnail(holder.thumbnailView, thumbnailUrl, R.drawable.template_placeholder, 1, data, showTracker,null, showing)

            }
        }
    }

    /**
     * Every diversion card loads the same image path from DiversionFilmoraBean.CREATOR. The item
     * is used only to report the load to the tracker.
     */
    private fun loadThumbnail(
        holder: PlaceholderViewHolder,
        item: TemplateItem,
    ) {
        Glide.with(holder.placeholder.context)
            .load(DiversionFilmoraBean.CREATOR.getHomeListImagePath())
            .into(object : CustomTarget<Drawable?>() {
                // Success and failure both report the item as loaded, so the tracker hears about
                // it either way.
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable?>?) {
                    holder.placeholder.setImageDrawable(resource)
                    showTracker.onTemplateLoaded(item)
                }

                // This is left empty, so a cleared request keeps the last drawable in the view.
                override fun onLoadCleared(placeholder: Drawable?) {

                }

                override fun onLoadFailed(errorDrawable: Drawable?)
                {
                    super.onLoadFailed(errorDrawable)
                    // On failure the card falls back to the local diversion_placeholder image.
                    holder.placeholder.setImageResource(R.drawable.diversion_placeholder)
                    showTracker.onTemplateLoaded(item)
                }

                override fun onLoadStarted(placeholder: Drawable?)
                {
                    super.onLoadStarted(placeholder)
                }
            })
    }


    private fun playStartAnim(item: TemplateItem,holder: TemplateViewHolder) {
    }

    /**
     * 遍历屏幕可见的 item
     * @param action 对可见 item 做的操作
     */
    private fun forEachVisibleHolder(action: (holder: TemplateViewHolder, adapterPosition: Int) -> Unit) {
        // Only child views attached right now are visited, not all items. Non-template holders are
        // skipped. The position passed on can be NO_POSITION while updates are pending, which is
        // why callers check it against items.indices.
        recyclerView?.run {
            children.forEach { view ->
                val holder = getChildViewHolder(view)
                val adapterPosition = holder.bindingAdapterPosition
                if (holder is TemplateViewHolder) {
                    action.invoke(holder, adapterPosition)
                }
            }
        }
    }

    /**
     * ClickGuard decides first whether the click counts. Otherwise the guide is not dismissed and
     * no callback fires.
     */
    override fun onClick(v: View) {
        if (!ClickGuard.canClick()) {
            return
        }

        val config = AppConfigCache
        //需要显示首页引导条，显示好引导条后，更新首页引导条最近更新时间
        if (config.isHomeGuidanceDue) {
            // Stamping the current time records that the guide has been shown.
            config.setShowGuidanceItemHomeFirst(System.currentTimeMillis())
            //隐藏首个item的引导条和停止播放
            recyclerView?.let {
                // it[0] is the first attached child view. It is the card at adapter position 0
                // only when the list is scrolled to the top.
                var view = it[0]
                if (view != null) {
                    val viewHolder = recyclerView?.getChildViewHolder(view)
                    viewHolder?:return@let
                    if (viewHolder is TemplateViewHolder) {
                        val lottieView = viewHolder.lottieView
                        if (lottieView != null) {
                            // 设置展示停止
                            lottieView.visibility = View.GONE
                            lottieView.cancelAnimation()
                        }
                    }
                }
            }
        }

        val recyclerView = recyclerView ?: return
        val position = recyclerView.getChildAdapterPosition(v)
        // A view being removed or changed reports NO_POSITION, and the click is then dropped.
        if (position != RecyclerView.NO_POSITION) {
            // The callback runs before the analytics event, which reads the same item again.
            clickBlock.invoke(position, items[position], group)

            val originTemplate = items[position]
            // The templates value joins the group name and resId, then replaces spaces. For
            // example, group "Summer Fun" with resId 12 gives "Summer_Fun_12".
            val map: Map<String, String> = mapOf(
                "templates" to (originTemplate.groupName + "_" + originTemplate.resId).replace(" ", "_"),
                "domain" to ServerRequestManager.networkHost,
                "type" to CategoryUtils.getTypeName(originTemplate.categoryType),
                "category" to originTemplate.categoryType.toString()
            )
            Analytics.logEventWithParams("main_template_click", map)
        }
    }

    /**
     * The four card types each inflate their own layout. Any other view type is treated as the
     * footer.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TemplateItemType.ITEM_TYPE_NORMAL) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_template_ratio_9_16, parent, false)
            val holder = TemplateViewHolder(view)
            Logger2.d("homePage", "$logTag onCreateViewHolder ratio_9_16 group id:" + group.id)
            return holder
        }else if(viewType == TemplateItemType.ITEM_TYPE_SQUARE){
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_template_ratio_1, parent, false)
            val holder = TemplateViewHolder(view)
            Logger2.d("homePage", "$logTag onCreateViewHolder ratio_1 group id:" + group.id)
            return holder
        } else if (viewType == TemplateItemType.ITEM_TYPE_DIVERSION) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_template_diversion, parent, false)
            val holder = PlaceholderViewHolder(view)
            // A diversion card bypasses onClick and clickBlock. A tap goes straight to
            // openFilmora, with no ClickGuard check.
            holder.placeholder.setOnClickListener {
                openFilmora()
            }
            return holder
        }else if(viewType == TemplateItemType.ITEM_TYPE_PORTRAIT){
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_template_ratio_16_9, parent, false)
            val holder = TemplateViewHolder(view)
            Logger2.d("homePage", "$logTag onCreateViewHolder ratio_16_9 group id:" + group.id)
            return holder
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_template_logo, parent, false)
            // The cast needs a StaggeredGridLayoutManager, because the params come from the layout
            // manager. Full span lets the footer stretch across all columns.
            val layoutParams = view.layoutParams as StaggeredGridLayoutManager.LayoutParams
            layoutParams.isFullSpan = true
            view.layoutParams = layoutParams
            return LogoViewHolder(view)
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Going through the setter also clears the tracker's reference.
        this.recyclerView = null
    }

    /**
     * Every attach reloads the thumbnail, because onViewDetachedFromWindow clears it. The guide is
     * then shown or hidden for this holder.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        Logger2.d("homePage", logTag + " onViewAttachedToWindow group id:" + group.id + " adapterPos:" + holder.bindingAdapterPosition + " isCurrentRcPageShowed:" + currentRcPageShowed + " currentPagePosition:" + currentPagePosition)

        if (holder is PlaceholderViewHolder) {
            if (currentRcPageShowed) {
                // The timestamp is refreshed only when more than 1000 ms have passed since the
                // last one.
                if (System.currentTimeMillis() - lastAttachTime > 1000) {
                    lastAttachTime = System.currentTimeMillis()
                }
            }
        }

        if (holder is TemplateViewHolder) {
            val adapterPos = holder.bindingAdapterPosition
            if (currentRcPageShowed) {
                // This guards against NO_POSITION and against positions outside a list that was
                // replaced but not yet notified.
                if (adapterPos in items.indices) {
                    bindItemThumbnail(adapterPos, items[adapterPos], holder, currentRcPageShowed)
                    playStartAnim(items[adapterPos],holder)
                }
                Logger2.d("homePage", logTag + " onResume group id:" + group.id + " adapterPos:" + adapterPos + " isCurrentRcPageShowed:" + currentRcPageShowed + " currentPagePosition:" + currentPagePosition)
            } else {
                if (adapterPos in items.indices) {
                    bindItemThumbnail(adapterPos, items[adapterPos], holder, currentRcPageShowed)
                }
            }

            // The guide needs all three: the holder was bound at position 0, the host page
            // position is 0, and guidance is still due.
            if (holder.bindPosition == 0 && currentPagePosition == 0 && AppConfigCache.isHomeGuidanceDue) {
                val lottieView = holder.lottieView
                if (lottieView != null) {
                    // A ViewStub that has already inflated passes visibility to its inflated view,
                    // so this shows a guide that was hidden before.
                    holder.stub?.visibility=View.VISIBLE
                    // 如果在view中，那么就加载
                    lottieView.playAnimation()
                } else {
                    val viewStub = holder.stub
                    if (viewStub != null) {
                        // 否则从stub inflate view
                        viewStub.inflate()
                        val lottieView = holder.lottieView
                        lottieView?.playAnimation()
                    }
                }

            }else{
                // Every other case hides the guide and cancels its animation. This stops a
                // recycled first-card holder from carrying the guide to another position.
                holder.stub?.visibility=View.GONE
                holder.lottieView?.cancelAnimation()
            }
        }
    }

    /**
     * Detaching clears the Glide request on the thumbnail. The guide is cancelled for the card
     * bound at 0 and only paused for any other card.
     */
    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        Logger2.d("homePage", logTag + " onViewDetachedFromWindow group id:" + group.id + " adapterPos:" + holder.bindingAdapterPosition + " isCurrentRcPageShowed:" + currentRcPageShowed + " currentPagePosition:" + currentPagePosition)

        if (holder is TemplateViewHolder) {
            Glide.with(holder.itemView).clear(holder.thumbnailView)
            if(holder.bindPosition != 0){
                holder.lottieView?.pauseAnimation()
            }else{
                holder.lottieView?.cancelAnimation()
            }
        }
    }

    /**
     * Glide is cleared only while the context is alive, because Glide.with fails on a destroyed
     * activity.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is TemplateViewHolder) {
            val context: Context? = holder.thumbnailView.context
            if (context != null && ImageEngine.isDestroyed(context).not()) {
                Glide.with(context).clear(holder.thumbnailView)
            }
        }
        Logger2.d("homePage", logTag + " onViewRecycled group id:" + group.id + " adapterPos:" + holder.bindingAdapterPosition + " isCurrentRcPageShowed:" + currentRcPageShowed + " currentPagePosition:" + currentPagePosition)
    }

    /**
     * 所在 fragment 重新显示到前台时
     */
    fun onEnterPage() {
        // Called when the hosting fragment comes back to the foreground. It runs a visibility
        // check and restarts or hides the first card's guide.
        Logger2.d("homePage", logTag + " onEnterPage group id:" + group.id + "   isCurrentRcPageShowed:" + currentRcPageShowed + " currentPagePosition:" + currentPagePosition)
        recyclerView?.run {
            // The check is posted only while the list is idle, so it runs after the pending layout
            // pass. During a scroll it is skipped here.
            if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                post {
                    Logger2.d("homePage", "$logTag onEnterPage onIdle")
                    showTracker.checkVisibleItems()
                }
            }

            forEachVisibleHolder { holder, adapterPosition ->
                if (currentRcPageShowed && adapterPosition == 0 && AppConfigCache.isHomeGuidanceDue) {
                    if (currentPagePosition == 0) {
                        val lottieView = holder.lottieView
                        if (lottieView != null) {
                            // 如果在view中，那么就加载
                            lottieView.playAnimation()
                        } else {
                            val viewStub = holder.stub
                            if (viewStub != null) {
                                // 否则从stub inflate view
                                viewStub.inflate()
                                val lottieView = holder.lottieView
                                lottieView?.playAnimation()
                            }
                        }
                    } else {
                        holder.stub?.visibility = View.GONE
                        holder.lottieView?.cancelAnimation()
                    }
                }

            }
        }
    }
    /**
     * Only a change to invisible starts a check. A change to visible does nothing here.
     */
    fun onWindowVisibilityChanged(visible: Boolean) {
        if (visible.not()) {
            showTracker.checkVisibleItems()
        }
    }
    /**
     * 离开所在页面时，停止首个 item 的引导动画，并在下次 onResume 时重新触发 onEnterPage
     */
    fun onLeavePage() {
        // onResume reads this flag, clears it, and then calls onEnterPage once.
        pendingEnterPage = true
        Logger2.d("homePage", logTag + " onLeavePage  group id:" + group.id + "   isCurrentRcPageShowed:" + currentRcPageShowed + " currentPagePosition:" + currentPagePosition)
        // Resetting the tracker makes it check visibility again from the start after the page
        // comes back.
        showTracker.reset()
        forEachVisibleHolder { holder, adapterPosition ->
            if (currentRcPageShowed) {
                if(adapterPosition == 0 && AppConfigCache.isHomeGuidanceDue){
                    holder.lottieView?.let {
                        Logger2.i(logTag, "44444 ${holder.bindPosition}")
                        it.cancelAnimation()
                    }
                }
            }
        }
    }
    /**
     * 所在 Activity 进入后台时，或者到了新的 Activity 之上时
     */
    fun onPause() {
        Logger2.d("homePage", "$logTag onPause")
        // Images of the visible cards are released through ImageEngine. onResume loads them again.
        forEachVisibleHolder { holder, adapterPosition ->
            releaseWebp(holder)
            Logger2.d("homePage", logTag + " onPause group id:" + group.id + " adapterPos:" + adapterPosition + " isCurrentRcPageShowed:" + currentRcPageShowed + " currentPagePosition:" + currentPagePosition)
        }
    }
    /**
     * 所在 Activity 重新显示到前台时
     */
    fun onResume() {
        Logger2.d("homePage", "$logTag onResume")
        // onEnterPage runs before the thumbnails are rebound, and only after onLeavePage has armed
        // the flag.
        if (pendingEnterPage) {
            pendingEnterPage = false
            onEnterPage()
        }

        forEachVisibleHolder { holder, adapterPosition ->
            if (currentRcPageShowed) {
                if (adapterPosition in items.indices) {
                    bindItemThumbnail(adapterPosition, items[adapterPosition], holder, currentRcPageShowed)
                    playStartAnim(items[adapterPosition],holder)
                }
                Logger2.d("homePage", logTag + " onResume group id:" + group.id + " adapterPos:" + adapterPosition + " isCurrentRcPageShowed:" + currentRcPageShowed + " currentPagePosition:" + currentPagePosition)
            } else {
                if (adapterPosition in items.indices) {
                    bindItemThumbnail(adapterPosition, items[adapterPosition], holder, currentRcPageShowed)
                }
            }
        }
    }

    protected fun releaseWebp(templateViewHolder: TemplateViewHolder) {
        ImageEngine.releaseImage(templateViewHolder.thumbnailView)
    }

    /**
     * Clears the Glide requests of visible cards whose context is still alive. Cards that are off
     * screen are not touched.
     */
    fun recycleWebp() {
        forEachVisibleHolder { holder, adapterPosition ->
            Logger2.d("homePage", logTag + " recyleWebp group id:" + group.id + " adapterPos:" + adapterPosition + " isCurrentRcPageShowed:" + currentRcPageShowed + " currentPagePosition:" + currentPagePosition)
            val context: Context? = holder.thumbnailView.context
            if (context != null && ImageEngine.isDestroyed(context).not()) {
                Glide.with(context).clear(holder.thumbnailView)
            }
        }
    }

    fun refreshPlayState(playing: Boolean) {
        // The flag is stored before the visible cards are rebound, so their new loads get the
        // updated showing value.
        currentRcPageShowed = playing

        Logger2.d("homePage", logTag + " refreshPlayState group id:" + group.id + "   isCurrentRcPageShowed:" + currentRcPageShowed + " currentPagePosition:" + currentPagePosition)
        forEachVisibleHolder { templateListHolder, adapterPosition ->
            Logger2.d("homePage", "$logTag refreshPlayState adapterPosition:$adapterPosition")
            if (adapterPosition in items.indices) {
                bindItemThumbnail(adapterPosition, items[adapterPosition], templateListHolder, currentRcPageShowed)
                if (playing) {
                    playStartAnim(items[adapterPosition],templateListHolder)
                }
            }
        }
    }

    /**
     * vs_guide and lav_guide may be missing from a layout, so both are nullable. findViewById
     * returns null when an id is absent.
     */
    class TemplateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val stub: ViewStub? = itemView.findViewById(R.id.vs_guide)
        val newIcon: ImageView = itemView.findViewById(R.id.iv_new)
        val templateIdView: TextView = itemView.findViewById(R.id.tv_template_id)
        val thumbnailView: ImageView = itemView.findViewById(R.id.iv_template_thumbnail)
        val videoContainer: FrameLayout = itemView.findViewById(R.id.fl_video_container)
        val nameView: TextView = itemView.findViewById(R.id.tv_template_name)
        val shadowView: ImageView = itemView.findViewById(R.id.iv_shadow)

        /**
         * The thumbnail load started by the latest bind of this holder.
         */
        var thumbnailJob: Job? = null

        /**
         * This starts at 0 and is overwritten on every bind before the holder is attached.
         */
        var bindPosition: Int? = 0
        /**
         * The view is looked up on every access, so the value turns non-null once the guide stub
         * has been inflated.
         */
        val lottieView: LottieAnimationView?
            get() = itemView.findViewById(R.id.lav_guide)
    }

    class LogoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val logoView: LinearLayout = itemView.findViewById(R.id.ll_logo)

        /**
         * Only a from value of 0 hides the logo. Every other value shows it.
         */
        fun setLogoVisible(from: Int) {
            if (from == 0) {
                logoView.visibility = View.GONE
            } else {
                logoView.visibility = View.VISIBLE
            }
        }
    }

    inner class PlaceholderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val placeholder: ImageView = itemView.findViewById(R.id.iv_placeholder)
    }

    companion object {
        /**
         * The map has capacity 2 and load factor 1. getCache and getReportedPositions both return
         * this same shared instance.
         */
        private val templateCache = HashMap<Int, HashMap<Int, List<TemplateViewHolder>>>(2, 1f)

        fun getCache() = templateCache

        @JvmStatic
        fun getReportedPositions() = templateCache
    }
}
