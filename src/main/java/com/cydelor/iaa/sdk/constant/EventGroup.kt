/*
 * Lazily built, fixed lists of event names for percentile tiers, each ordered from top10percent
 * upward. The preview sticker, edit template and home make-video groups step from 10 to 50 percent
 * in five entries; the ecpm and adshow groups step from 10 to 90 percent in nine.
 */
package com.cydelor.iaa.sdk.constant

internal object EventGroup {

    /**
     * Index i holds the top (i + 1) * 10 percent name, e.g. index 2 is the 30 percent tier.
     */
    val ofPreview: Array<String> by lazy {
        arrayOf(
            "pre_sticker_click_onedaytop10percent",
            "pre_sticker_click_onedaytop20percent",
            "pre_sticker_click_onedaytop30percent",
            "pre_sticker_click_onedaytop40percent",
            "pre_sticker_click_onedaytop50percent"
        )
    }

    val ofEdit: Array<String> by lazy {
        arrayOf(
            "edit_template_click_onedaytop10percent",
            "edit_template_click_onedaytop20percent",
            "edit_template_click_onedaytop30percent",
            "edit_template_click_onedaytop40percent",
            "edit_template_click_onedaytop50percent"
        )
    }

    val ofMakeVideoOneDay: Array<String> by lazy {
        arrayOf(
            "home_makevideo_click_onedaytop10percent",
            "home_makevideo_click_onedaytop20percent",
            "home_makevideo_click_onedaytop30percent",
            "home_makevideo_click_onedaytop40percent",
            "home_makevideo_click_onedaytop50percent"
        )
    }

    /**
     * Nine entries, indices 0 to 8, unlike the five-entry click groups above.
     */
    val ofEcpmOneDay: Array<String> by lazy {
        arrayOf(
            "adecpm_oneday_top10percent",
            "adecpm_oneday_top20percent",
            "adecpm_oneday_top30percent",
            "adecpm_oneday_top40percent",
            "adecpm_oneday_top50percent",
            "adecpm_oneday_top60percent",
            "adecpm_oneday_top70percent",
            "adecpm_oneday_top80percent",
            "adecpm_oneday_top90percent"
        )
    }

    /**
     * Same nine-tier layout as ofEcpmOneDay, but with adshow_oneday names.
     */
    val ofIPUOneDay: Array<String> by lazy {
        arrayOf(
            "adshow_oneday_top10percent",
            "adshow_oneday_top20percent",
            "adshow_oneday_top30percent",
            "adshow_oneday_top40percent",
            "adshow_oneday_top50percent",
            "adshow_oneday_top60percent",
            "adshow_oneday_top70percent",
            "adshow_oneday_top80percent",
            "adshow_oneday_top90percent"
        )
    }
}
