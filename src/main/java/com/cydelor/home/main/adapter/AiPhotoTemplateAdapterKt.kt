/*
 * Binds a template item into its cell and plays its animated thumbnail. bindItem sets the hot/new
 * badge, the trimmed name and a static icon. startAnim later resolves a resized dynamic thumbnail
 * off the main thread and loads it, animated, into the same view. Both use thumbJobs: bindItem
 * cancels any pending animated load for its view, and each startAnim call replaces the one before
 * it.
 */
package com.cydelor.home.main.adapter

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import com.cydelor.store.extension.model.TemplateItem
import com.cydelor.base.engine.ImageEngine
import com.cydelor.base.getShowName
import com.cydelor.base.util.VibeBitmapServerUtil
import com.cydelor.common.utils.Logger2
import com.cydelor.common.utils.ScreenUtils
import com.cydelor.home.R
import java.util.WeakHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * skipImage leaves the icon untouched but still cancels any pending animated load, so a rebound
 * cell never receives the previous template's thumbnail.
 */
internal fun AiPhotoTemplateHolder.bindItem(template: TemplateItem, skipImage: Boolean) {
    when {
        // isHot wins over isNew when both are set; the badge is hidden only when neither is set.
        template.isHot -> {
            tagView().visibility = View.VISIBLE
            tagView().setImageResource(R.drawable.home_ic_hot)
        }
        template.isNew -> {
            tagView().visibility = View.VISIBLE
            tagView().setImageResource(R.drawable.home_ic_new)
        }
        else -> tagView().visibility = View.GONE
    }
    val showName = template.getShowName()
    // Long names are cut to 20 characters and end with an ellipsis
    val name = if (!TextUtils.isEmpty(showName) && showName!!.length > 20) {
        val shortName = showName.substring(0, 20) + "\u2026"
        Logger2.debug("homePage", "onBindViewHolder template name1:$shortName")
        shortName
    } else {
        Logger2.debug("homePage", "onBindViewHolder template name2:$showName")
        showName
    }
    nameView().text = name
    thumbJobs.remove(thumbView())?.cancel()
    val context: Context? = itemView.context
    // The static load passes 0 and isAnim false, where startAnim passes 1 and true.
    if (!skipImage && context != null && !ImageEngine.isDestroyed(context)) {
        ImageEngine.loadImage(
            thumbView(), template.iconUrl ?: "", R.drawable.home_placeholder, 0, template,
            listener = null, isAnim = false
        )
    }
}

/** The thumbnail load last started for each view; a new start or a rebind cancels the earlier one. */
private val thumbJobs = WeakHashMap<ImageView, Job>()

/**
 * Resets alpha and drops any earlier load for this view before starting; an empty dynamicThumbUrl
 * starts nothing and leaves whatever bindItem showed.
 */
internal fun ImageView.startAnim(template: TemplateItem) {
    alpha = 1f
    thumbJobs.remove(this)?.cancel()
    val url = template.dynamicThumbUrl
    if (!url.isNullOrEmpty()) {
        val width = ScreenUtils.getScreenWidth()
        var resizedUrl: String? = null
        // The job is stored under this view so that a later bindItem or startAnim can cancel it
        // before its main-thread load runs.
        thumbJobs[this] = GlobalScope.launch {
            withContext(Dispatchers.IO) {
                resizedUrl = VibeBitmapServerUtil.resolveResizedUri(true, url, width)
                // Only .webp results are switched to https and given the cp and platform query
                // parameters; other urls are loaded as resolved.
                if (resizedUrl?.endsWith(".webp") == true) {
                    if (resizedUrl?.contains("http://") == true) {
                        resizedUrl = resizedUrl?.replace("http://", "https://")
                    }
                    resizedUrl = "$resizedUrl?cp=${context.packageName}&platform=1"
                }
            }
            withContext(Dispatchers.Main) {
                val context = this@startAnim.context
                // The context is checked again on the main thread because it may have been
                // destroyed while the url was being resolved.
                if (context != null && !ImageEngine.isDestroyed(context)) {
                    ImageEngine.loadImage(
                        this@startAnim,
                        resizedUrl,
                        R.drawable.home_placeholder,
                        1,
                        template,
                        listener = null,
                        isAnim = true
                    )
                }
            }
        }
    }
}
