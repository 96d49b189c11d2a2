/*
 * Feeds a staggered grid of template cards from a TemplateGroup: ordinary items get a thumbnail or
 * video, items with listType 1 get one shared promo image, and a single full-span footer ends the
 * list. The host drives visibility through onEnterPage, onLeavePage, onScrollIdle,
 * pauseVisibleItems, resumeVisibleItems and refreshPlayState. Each of these walks the currently
 * attached children and reads the bindPosition stored on the holder during binding. A
 * TemplateShowTracker shares the items list and RecyclerView reference, hears when each card's
 * media has loaded, and checks visible items when the page is shown and scrolling is idle. On page
 * 0, while home guidance is due, the card at position 0 plays a lottie hint that any card click
 * dismisses.
 */
package com.cydelor.base.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.children
import androidx.core.view.get
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import analytics.Analytics
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.jeremyliao.liveeventbus.LiveEventBus
import com.cydelor.base.AppConfigCache
import com.cydelor.base.R
import com.cydelor.base.bean.DiversionFilmoraBean
import com.cydelor.store.extension.model.TemplateGroup
import com.cydelor.store.extension.model.TemplateItem
import com.cydelor.base.bean.TemplateItemType
import com.cydelor.base.net.ServerRequestManager
import com.cydelor.base.util.TemplateShowTracker
import com.cydelor.base.util.VibeBitmapServerUtil
import com.cydelor.base.util.isContextDestroyed
import com.cydelor.base.util.loadTemplateMedia
import com.cydelor.common.utils.Logger2
import com.cydelor.common.utils.ScreenUtils
import video.decode.BitmapLoader

/**
 * Each click on a template card is forwarded to clickBlock with its adapter position, item and
 * group. Promo cards take a different route, through openFilmoraDiversion.
 */
open class VideoTemplateAdapter(
    var groupBean: TemplateGroup,
    private var clickBlock: (Int, TemplateItem, TemplateGroup) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {
    private val tag = "TemplateListAdapterVideo"
    /**
     * Shared with the media loaders through loadThumbnail and loadPlaceholderImage, so it learns
     * when each card finishes loading.
     */
    private val showTracker = TemplateShowTracker()
    /**
     * Set by onEnterPage and cleared by onLeavePage. While false, attached cards load with type 0
     * instead of 3, and resumeVisibleItems does nothing after its pending check.
     */
    var pageShown = false
    /**
     * Set on leave so that the next resumeVisibleItems replays onEnterPage once before reloading
     * media.
     */
    private var resumePending = false
    private var lastShowTime = 0L
    /**
     * Only page 0 shows the guidance animation on the card at position 0.
     */
    var pageIndex: Int = 1

    /**
     * A null resourceList becomes an empty list. Reassigning groupBean later does not refresh
     * items; only assigning items does.
     */
    var items: List<TemplateItem> = groupBean.resourceList ?: ArrayList()
        set(value) {
            field = value
            showTracker.items = field
        }

    init {
        // A property initializer does not run the custom setter, so the tracker has to be given
        // the initial list here.
        showTracker.items = items
    }

    /**
     * Set on attach and nulled on detach. Every method that walks children returns early while it
     * is null.
     */
    var recyclerView: RecyclerView? = null
        set(value) {
            field = value
            showTracker.recyclerView = value
        }

    inner class PlaceholderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val placeholderView: ImageView = itemView.findViewById<ImageView>(R.id.iv_placeholder)
        /**
         * Starts at 0 until onBindViewHolder stores the real position.
         */
        var bindPosition: Int? = 0
    }

    private fun bindPlayer(
        item: TemplateItem,
        holder: TemplateListAdapter.TemplateViewHolder
    ) {
    }

    private fun loadPlaceholderImage(holder: PlaceholderViewHolder, item: TemplateItem) {
        // Every promo card loads the same home-list image path, whatever item it shows.
        Glide.with(holder.placeholderView.context)
            .load(DiversionFilmoraBean.CREATOR.getHomeListImagePath())
            .into(object : CustomTarget<Drawable>() {
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    holder.placeholderView.setImageDrawable(resource)
                    // The tracker is notified on success and on failure alike, so a broken image
                    // still counts as loaded.
                    showTracker.onTemplateLoaded(item)
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    super.onLoadFailed(errorDrawable)
                    holder.placeholderView.setImageResource(R.drawable.bg_diversion_default)
                    showTracker.onTemplateLoaded(item)
                }

                override fun onLoadStarted(placeholder: Drawable?) {
                    super.onLoadStarted(placeholder)
                }
            })
    }

    /**
     * Returns the final load type paired with a URL, where a missing URL becomes "". Types 0 and 1
     * switch to the other type once a URL exists, and any other type stays unchanged when webpUrl
     * is used.
     */
    private fun getFinalLoadType(
        position: Int,
        data: TemplateItem,
        context: Context,
        loadType: Int = 3
    ): Pair<Int, String> {
        var finalLoadType = loadType
        val imgPath: String? = when (loadType) {
            0 -> {
                // Static image path
                var url = data.iconUrl
                if (!url.isNullOrEmpty()) {
                    url = VibeBitmapServerUtil.resolveResizedUri(
                        false,
                        url,
                        ScreenUtils.getScreenWidth()
                    )
                    if (url != null && url.contains(".webp")) {
                        // A resized .webp icon is forced to https and tagged with the package
                        // name, and its type becomes 1. A non-webp icon keeps type 0.
                        url = (if (url.startsWith("http://")) url.replace("http://", "https://") else url) + "?cp=" + context.packageName + "&platform=1"
                        finalLoadType = 1
                    }
                }
                url
            }
            1 -> {
                // Dynamic thumbnail path
                var url = data.dynamicThumbUrl
                if (!url.isNullOrEmpty()) {
                    url = VibeBitmapServerUtil.resolveResizedUri(
                        false,
                        url,
                        ScreenUtils.getScreenWidth()
                    )
                    if (url != null && url.contains(".webp")) {
                        url = (if (url.startsWith("http://")) url.replace("http://", "https://") else url) + "?cp=" + context.packageName + "&platform=1"
                    }
                    // Any non-empty dynamic thumb turns type 1 into 0, whether or not it is webp.
                    // An empty one keeps type 1 with a path of "".
                    finalLoadType = 0
                }
                url
            }
            else -> {
                // Anim Play ---- Video imgPath, falling back to the dynamic thumbnail
                val webpUrl = data.webpUrl
                if (!webpUrl.isNullOrEmpty()) {
                    // For example, webpUrl "a/b" with package "x.y" gives
                    // "a/b_m<size>.mp4?cp=x.y&platform=1", and the input type is kept, 3 by
                    // default.
                    webpUrl + "_m" + VibeBitmapServerUtil.sizeForList(ScreenUtils.getScreenWidth()) + ".mp4?cp=" + context.packageName + "&platform=1"
                } else {
                    var url = data.dynamicThumbUrl
                    if (!url.isNullOrEmpty()) {
                        url = VibeBitmapServerUtil.resolveResizedUri(
                            false,
                            url,
                            ScreenUtils.getScreenWidth()
                        )
                        if (url != null && url.contains(".webp")) {
                            url = (if (url.startsWith("http://")) url.replace("http://", "https://") else url) + "?cp=" + context.packageName + "&platform=1"
                        }
                        // With no webpUrl and no dynamic thumb, the input type survives and the
                        // path is "".
                        finalLoadType = 0
                    }
                    url
                }
            }
        }
        return Pair(finalLoadType, imgPath ?: "")
    }

    override fun onClick(view: View) {
        // A click on any card while guidance is due records the time, then hides and stops the
        // hint on the first laid-out child. That child is index 0 among the views, not necessarily
        // adapter position 0.
        if (AppConfigCache.appStorage.isHomeGuidanceDue) {
            AppConfigCache.appStorage.setShowGuidanceItemHomeFirst(System.currentTimeMillis())
            recyclerView?.get(0)?.let { firstView ->
                val holder = recyclerView?.getChildViewHolder(firstView)
                if (holder is TemplateListAdapter.TemplateViewHolder) {
                    val lottieAnimationView = holder.lottieView
                    lottieAnimationView?.run {
                        visibility = View.GONE
                        cancelAnimation()
                    }
                }
            }
        }
        val currentRv = recyclerView ?: return
        val position = currentRv.getChildAdapterPosition(view)
        // NO_POSITION shows up for a view that is being removed, and is skipped so items is not
        // indexed with -1.
        if (position != RecyclerView.NO_POSITION) {
            clickBlock(position, items[position], groupBean)
            val params = mapOf(
                "templates" to "${items[position].groupName}_${items[position].resId}".replace(" ", "_"),
                "domain" to ServerRequestManager.networkHost
            )
            Analytics.logEventMap("main_template_click", params)
        }
    }

    private fun openFilmoraDiversion() {
        // A null group name is logged as the literal "null".
        Analytics.logEvent("main_native_click", "group", groupBean.groupName ?: "null")
        Analytics.logEvent("diversion_click", "from", "main_native")
        // Posts on the event bus under this key for whichever observer listens there. The adapter
        // does not navigate itself.
        LiveEventBus.get<String>("home_list_to_filmora_diversion").post("toFilmora")
    }

    fun onEnterPage() {
        Logger2.debug(tag, "dev::onEnterPageVideo  $pageIndex")
        pageShown = true
        val rv = recyclerView ?: return
        // The check is deferred with post so that it runs after the pending layout pass. While
        // scrolling, onScrollIdle does the check instead.
        if (rv.scrollState == RecyclerView.SCROLL_STATE_IDLE) {
            rv.post {
                Logger2.debug(tag, "dev::onEnterPage onIdle")
                showTracker.checkVisibleItems()
            }
        }
        if (pageIndex == 0) {
            rv.children.forEach { childView ->
                val holder = rv.getChildViewHolder(childView)
                if (holder is TemplateListAdapter.TemplateViewHolder) {
                    val pos: Int? = holder.bindPosition
                    val appConfigCache = AppConfigCache.appStorage
                    val isShow = appConfigCache.isHomeGuidanceDue
                    Logger2.debug(tag, "onEnterPageVideo pos:$pos---$isShow")
                    if (pageIndex == 0) {
                        if (pos != null) {
                            if (pos == 0 && appConfigCache.isHomeGuidanceDue) {
                                // playAnimation returns Unit, so the elvis branch runs only when
                                // lottieView is null. In that case the stub is inflated first and
                                // lottieView is read again.
                                holder.lottieView?.playAnimation() ?: holder.stub?.run {
                                    inflate()
                                    holder.lottieView?.playAnimation()
                                }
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

    fun onScrollIdle(isIdle: Boolean) {
        if (isIdle) {
            showTracker.checkVisibleItems()
        }
    }

    fun onLeavePage() {
        pageShown = false
        // The tracker reset lets cards be counted again on the next entry.
        resumePending = true
        showTracker.reset()
        Logger2.debug(tag, "dev::onLeavePageVideo  $pageIndex")
        val rv = recyclerView ?: return
        rv.children.forEach { childView ->
            val holder = rv.getChildViewHolder(childView)
            if (holder is TemplateListAdapter.TemplateViewHolder) {
                val pos: Int? = holder.bindPosition
                val appConfigCache = AppConfigCache.appStorage
                val isShow = appConfigCache.isHomeGuidanceDue
                Logger2.debug(tag, "onLeavePageVideo pos:$pos---$isShow")
                if (pos != null) {
                    // Only the position-0 hint is paused. Other cards' animations are left as they
                    // are.
                    if (pos == 0 && appConfigCache.isHomeGuidanceDue) {
                        holder.lottieView?.pauseAnimation()
                    }
                }
            }
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun getItemViewType(position: Int): Int {
        // The order of these checks decides the type: listType 1 wins over ratio, so a "9:16" item
        // with listType 1 is a diversion card. Any other ratio is normal, and positions from
        // items.size onward are the footer.
        if (position < items.size) {
            if (items[position].listType == 1) {
                return TemplateItemType.ITEM_TYPE_DIVERSION
            }
            if (items[position].videoRatio == "1:1") {
                return TemplateItemType.ITEM_TYPE_SQUARE
            }
            if (items[position].videoRatio == "9:16") {
                return TemplateItemType.ITEM_TYPE_PORTRAIT
            }
            return TemplateItemType.ITEM_TYPE_NORMAL
        }
        return TemplateItemType.ITEM_TYPE_FOOTER
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var viewHolder: RecyclerView.ViewHolder? = null
        when (viewType) {
            TemplateItemType.ITEM_TYPE_NORMAL -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_template_normal, parent, false)
                viewHolder = TemplateListAdapter.TemplateViewHolder(view)
                Logger2.debug("onCreateViewHolder", "group id:${groupBean.id}" + " add:")
            }
            TemplateItemType.ITEM_TYPE_SQUARE -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_template_square, parent, false)
                viewHolder = TemplateListAdapter.TemplateViewHolder(view)
                Logger2.debug("onCreateViewHolder", "group id:${groupBean.id}" + " add:")
            }
            TemplateItemType.ITEM_TYPE_DIVERSION -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_template_diversion, parent, false)
                viewHolder = PlaceholderViewHolder(view)
                // Promo clicks go straight to the diversion handler, never through onClick or
                // clickBlock.
                viewHolder.placeholderView.setOnClickListener {
                    openFilmoraDiversion()
                }
            }
            TemplateItemType.ITEM_TYPE_PORTRAIT -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_template_portrait, parent, false)
                viewHolder = TemplateListAdapter.TemplateViewHolder(view)
                Logger2.debug("onCreateViewHolder", "group id:${groupBean.id}" + " add:")
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_template_footer, parent, false)
                // Get LayoutParams object
                viewHolder = TemplateListAdapter.LogoViewHolder(view)
                // The cast needs a StaggeredGridLayoutManager, because the inflated view's params
                // come from the parent's layout manager. Full span stretches the footer across
                // every column.
                val layoutParams = view.layoutParams as StaggeredGridLayoutManager.LayoutParams
                layoutParams.isFullSpan = true
                view.layoutParams = layoutParams
            }
        }

        // Every branch of the when assigns viewHolder, so this is non-null.
        return viewHolder!!
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is TemplateListAdapter.TemplateViewHolder) {
            // Stored so that the lifecycle methods can find the item without depending on
            // adapterPosition.
            holder.bindPosition = position
            val data = items[position]

            if (data.isNew) {
                holder.newIcon.visibility = View.VISIBLE
            } else {
                holder.newIcon.visibility = View.GONE
            }

            val context = holder.itemView.context
            getFinalLoadType(position, data, context).first
            bindPlayer(data, holder)
            holder.itemView.setOnClickListener(this)
        } else if (holder is TemplateListAdapter.LogoViewHolder) {
            holder.setLogoVisible(1)
        } else if (holder is PlaceholderViewHolder) {
            holder.bindPosition = position
            loadPlaceholderImage(holder, items[position])
        }
        // Runs after each bind of any holder type, footer included.
        showTracker.flushPendingCheck()
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        if (holder is PlaceholderViewHolder && pageShown) {
            // Updated at most once a second. Attaches at 0 ms and 500 ms update only once, while a
            // later one at 1200 ms updates again.
            if (System.currentTimeMillis() - lastShowTime > 1000L) {
                lastShowTime = System.currentTimeMillis()
            }
        }
        if (holder is TemplateListAdapter.TemplateViewHolder) {
            val pos: Int? = holder.bindPosition
            val appConfigCache = AppConfigCache.appStorage
            if (pos != null && pos == 0 && pageIndex == 0 && appConfigCache.isHomeGuidanceDue) {
                // run yields playAnimation's Unit, so the stub is inflated only when lottieView is
                // null. Every other card, and position 0 once guidance is no longer due, gets its
                // stub hidden and animation cancelled.
                holder.lottieView?.run {
                    holder.stub?.visibility = View.VISIBLE
                    playAnimation()
                } ?: holder.stub?.run {
                    inflate()
                    holder.lottieView?.playAnimation()
                }
            } else {
                holder.stub?.visibility = View.GONE
                holder.lottieView?.cancelAnimation()
            }
        }
        if (holder is TemplateListAdapter.TemplateViewHolder) {
            Logger2.debug(
                tag,
                "ShortVideo attached position:${holder.adapterPosition},${holder.bindPosition} pageShow:$pageShown page:$pageIndex"
            )
            // Media loads on attach rather than on bind, with type 3 while the page is shown and
            // type 0 otherwise.
            loadThumbnail(holder.adapterPosition, items[holder.adapterPosition], holder, if (pageShown) 3 else 0)
        }
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        if (holder is TemplateListAdapter.TemplateViewHolder) {
            val context = holder.thumbnailView.context
            // The destroyed-context check avoids calling Glide.with on a destroyed activity, which
            // Glide rejects.
            if (context != null && !context.isContextDestroyed()) {
                Glide.with(context).clear(holder.thumbnailView)
            }
            Logger2.debug(
                tag,
                "ShortVideo detached position:${holder.adapterPosition},${holder.bindPosition} pageShow:$pageShown page:$pageIndex"
            )
        }

        if (holder is TemplateListAdapter.TemplateViewHolder) {
            val pos: Int? = holder.bindPosition
            // The position-0 hint is cancelled, which resets it, while the others are only paused.
            if (pos == null || pos != 0) {
                holder.lottieView?.pauseAnimation()
            } else {
                holder.lottieView?.cancelAnimation()
            }
        }
    }

    /**
     * The extra position is the footer. With 10 items the count is 11, and position 10 gets
     * ITEM_TYPE_FOOTER. An empty or null resourceList still yields a count of 1, so the footer is
     * always there.
     */
    override fun getItemCount() = items.size + 1

    /**
     * Clears the thumbnail request so that a recycled holder does not receive the old item's
     * media.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is TemplateListAdapter.TemplateViewHolder) {
            val context = holder.thumbnailView.context
            if (context != null && !context.isContextDestroyed()) {
                Glide.with(context).clear(holder.thumbnailView)
            }
            Logger2.debug(
                tag,
                "ShortVideo onViewRecycled position:${holder.adapterPosition},${holder.bindPosition}  pageShow:$pageShown page:$pageIndex"
            )
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // The setter also clears the tracker's reference.
        this.recyclerView = null
    }

    fun pauseVisibleItems() {
        Logger2.debug(tag, "onPause")
        val rv = recyclerView ?: return
        rv.children.forEach { childView ->
            val holder = rv.getChildViewHolder(childView)
            if (holder is TemplateListAdapter.TemplateViewHolder) {
                // Uses the view-based Glide.with and skips the destroyed-context check that the
                // other clearing paths make.
                Glide.with(holder.thumbnailView).clear(holder.thumbnailView)
            }
        }
    }

    fun resumeVisibleItems() {
        Logger2.debug(tag, "onResume")
        if (resumePending) {
            resumePending = false
            // Entry is replayed before the pageShown check, because onEnterPage is what sets
            // pageShown back to true.
            onEnterPage()
        }
        if (!pageShown) {
            return
        }
        val rv = recyclerView ?: return
        rv.children.forEach { childView ->
            val holder = rv.getChildViewHolder(childView)
            if (holder is TemplateListAdapter.TemplateViewHolder) {
                val position = holder.bindPosition!!
                // Reloads with the default type 3 through getFinalLoadType.
                loadThumbnail(position, items[position], holder)
                bindPlayer(items[position], holder)
            } else if (holder is PlaceholderViewHolder) {
                val context = holder.placeholderView.context
                if (context != null && !context.isContextDestroyed()) {
                    // Skips a holder whose bindPosition is null, and otherwise reloads the shared
                    // promo image.
                    holder.bindPosition?.let {
                        loadPlaceholderImage(holder, items[holder.bindPosition!!])
                    }
                }
            }
        }
    }

    protected fun loadThumbnail(
        position: Int,
        data: TemplateItem,
        holder: TemplateListAdapter.TemplateViewHolder,
        loadType: Int = 3
    ): Int {
        val context = holder.thumbnailView.context
        // The type is resolved before the destroyed check, so a destroyed context still gets the
        // final type back, with nothing loaded.
        val loadTypePair = getFinalLoadType(position, data, context, loadType)
        if (context.isContextDestroyed()) {
            return loadTypePair.first
        }

        // The final type stays 3 only when the input was 3 and either webpUrl existed or both URLs
        // were empty. Such loads are only logged here.
        if (loadTypePair.first == 3) {
            Logger2.debug(
                tag,
                "ShortVideo position=$position ${loadTypePair.second}"
            )
        } else {
            // A drawable that is not a BitmapLoader, or no drawable at all, counts as loaded. Only
            // an unfinished BitmapLoader gets its request cleared before the new load.
            val isLoaded = (holder.thumbnailView.drawable as? BitmapLoader)?.isLoaded() ?: true
            Logger2.debug(
                tag,
                "ShortVideo image position=$position ${loadTypePair.second}"
            )
            if (!isLoaded) {
                Glide.with(context).clear(holder.thumbnailView)
            }
        }

        // The tracker is passed in so the loader can report when this card's media is ready.
        holder.thumbnailView.loadTemplateMedia(
            loadTypePair.second,
            R.drawable.bg_template_placeholder,
            loadTypePair.first,
            data,
            showTracker
        )
        return loadTypePair.first
    }

    /**
     * Drops the image requests of both template and promo cards that are currently attached.
     */
    fun releaseImages() {
        val rv = recyclerView ?: return
        rv.children.forEach { childView ->
            val holder = rv.getChildViewHolder(childView)
            if (holder is TemplateListAdapter.TemplateViewHolder) {
                val context = holder.thumbnailView.context
                if (context != null && !context.isContextDestroyed()) {
                    Glide.with(context).clear(holder.thumbnailView)
                }
            } else if (holder is PlaceholderViewHolder) {
                val context = holder.placeholderView.context
                if (context != null && !context.isContextDestroyed()) {
                    Glide.with(context).clear(holder.placeholderView)
                }
            }
        }
    }

    fun refreshPlayState(isSelectPos: Boolean) {
        Logger2.debug(tag, "ShortVideo  refreshPlayState: groupid:${groupBean.id}, isSelectPos:$isSelectPos")
        val rv = recyclerView ?: return
        rv.children.forEach { childView ->
            val holder = rv.getChildViewHolder(childView)
            if (holder is TemplateListAdapter.TemplateViewHolder) {
                val context = holder.thumbnailView.context
                if (context != null && !context.isContextDestroyed()) {
                    val position = holder.bindPosition!!
                    // The selected page reloads with type 3, while other pages fall back to type
                    // 0.
                    val loadType = if (isSelectPos) 3 else 0
                    loadThumbnail(position, items[position], holder, loadType)
                }
            }
        }
    }

}
