package com.cydelor.base.recommend

import analytics.Analytics
import com.cydelor.store.extension.model.TemplateItem
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The templates recommended after a template is made (the home's "new", else "hot" templates),
 * and the template events that feed the recommendation.
 */
object RecoAlgorithm {
    @get:JvmName("recommendListValue")
    @JvmStatic
    var recommendList: CopyOnWriteArrayList<TemplateItem> = CopyOnWriteArrayList()

    @JvmStatic
    fun getRecommendList(): List<TemplateItem> = recommendList

    /** Reports that [event] happened to the template [resId]. */
    @JvmStatic
    fun report(event: String, resId: Int) {
        Analytics.onEvent(event, "templates", resId)
    }

    @JvmStatic
    fun recordEvent(event: String, resId: Int) = report(event, resId)
}
