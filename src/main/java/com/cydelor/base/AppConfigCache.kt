/*
 * Stores app-wide settings such as flags, counters, timestamps, links and JSON strings in one
 * key-value store, reached through static companion members so callers never need an instance.
 * Most accessors first call initDefaultPrefs, which opens the store once per process and points
 * both defaultStorage and configStorage at it. Some accessors read through one reference and write
 * through the other, but since both hold the same object, the split does not change where data
 * lands. A few getters also write: the daily and three-day checks record the current time whenever
 * they return true. Alias methods near the end forward to the main accessors under other names,
 * and the Filmora diversion pair skips initDefaultPrefs and always uses the default storage.
 */
package com.cydelor.base

import android.annotation.SuppressLint
import android.content.Context
import com.cydelor.base.bean.DiversionFilmoraBean
import com.cydelor.base.bean.IapSwitcher
import com.cydelor.base.debug.DebugAssemblyUtils
import com.cydelor.common.utils.Logger2
import com.cydelor.storagesdk.SharedStorage
import com.cydelor.storagesdk.StorageFactory

/**
 * AppConfigCache, the key-value cache for some of the configurations of the Application.
 */
class AppConfigCache private constructor() {

    /**
     * All state lives here: the two storage references stay null until the first accessor runs
     * initDefaultPrefs, and nothing in this class resets them afterwards.
     */
    companion object {
        /**
         * Once set by initDefaultPrefs, this keeps the chosen store for the rest of the process;
         * accessors dereference it with !! because they have just called initDefaultPrefs.
         */
        private var defaultStorage: SharedStorage? = null
        /**
         * Set in the same step as defaultStorage; accessors that use ?. on it fall back to their
         * default only while it is still null.
         */
        private var configStorage: SharedStorage? = null

        /** Callers reach this cache's settings as `AppConfigCache.appStorage.<setting>` too. */
        @JvmStatic
        val appStorage: Companion
            get() = this

        /**
         * Reading SingletonHolder.cache here builds the one AppConfigCache when the companion is
         * initialized, and the private constructor keeps other code from creating more.
         */
        private val instance = SingletonHolder.cache

        /**
         * Opens the config storage on first use: the default storage or the one named "app_config".
         * Both storage references point to the same storage afterwards.
         */
        @SuppressLint("CommitPrefEdits")
        private fun initDefaultPrefs() {
            // The store is opened only on the first call; every later call sees a non-null
            // reference and returns at once, so each accessor can call this cheaply.
            if (null == defaultStorage) {
                // The process check runs only once, so whichever store it picks stays in use for
                // every later read and write in this process.
                defaultStorage = if (FullscreenHelper.ProcessStateHolder.isGMSProcess()) {
                    StorageFactory.getDefaultStorage()
                } else {
                    StorageFactory.getNamedStorage("app_config")
                }
                // After this both references point to one store. A value written through
                // configStorage is read back through defaultStorage, and the reverse also holds.
                configStorage = defaultStorage
            }
        }

        /**
         * Defaults to true, so the splash guide counts as switched on until something stores
         * false.
         */
        fun getSplashGuideSwitch(defaultValue: Boolean = true): Boolean {
            initDefaultPrefs()
            return defaultStorage!!.getBoolean("KEY_SPLASH_GUIDE_SWITCH", defaultValue)
        }

        fun setSplashGuideSwitch(value: Boolean) {
            initDefaultPrefs()
            configStorage!!.putBoolean("KEY_SPLASH_GUIDE_SWITCH", value)
        }

        var isDefaultGroupFixed: Boolean
            get() {
                initDefaultPrefs()
                // The ?: true covers a store that failed to open, so callers see the same value as
                // for a key that was never written.
                return configStorage?.getBoolean("key_default_group_fixed", true) ?: true
            }
            set(value) {
                initDefaultPrefs()
                configStorage?.putBoolean("key_default_group_fixed", value)
            }

        /** Also true when the debug override is on. */
        fun isVip(defaultValue: Boolean): Boolean {
            initDefaultPrefs()
            // The debug check is applied after the read, so in a debug build this returns true
            // even if false was stored; for example, a stored false with isDebug true still gives
            // true.
            return defaultStorage!!.getBoolean("is_vip", defaultValue) || DebugAssemblyUtils.isDebug()
        }

        fun setVip(value: Boolean) {
            initDefaultPrefs()
            configStorage!!.putBoolean("is_vip", value)
        }

        var remoteHost: String
            get() {
                initDefaultPrefs()
                // Returns an empty string, never null, both when no host was saved and when the
                // store is missing.
                return configStorage?.getString("app_remote_host", "") ?: ""
            }
            set(remoteHost) {
                initDefaultPrefs()
                configStorage?.putString("app_remote_host", remoteHost)
            }

        var isCardStart: Boolean
            get() {
                initDefaultPrefs()
                return configStorage?.getBoolean("key_card_start", false) ?: false
            }
            set(value) {
                initDefaultPrefs()
                configStorage?.putBoolean("key_card_start", value)
            }

        fun isShowTemplateName(defaultValue: Boolean = false): Boolean {
            initDefaultPrefs()
            return defaultStorage!!.getBoolean("key_show_template_name", defaultValue)
        }

        fun setShowTemplateName(value: Boolean) {
            initDefaultPrefs()
            configStorage!!.putBoolean("key_show_template_name", value)
        }

        var isSaveBootPopup: Boolean
            get() {
                initDefaultPrefs()
                // This getter dereferences with !!, while its setter uses ?. and silently skips
                // the write when the store is missing.
                return configStorage!!.getBoolean("save_boot_popup", false)
            }
            set(value) {
                initDefaultPrefs()
                configStorage?.putBoolean("save_boot_popup", value)
            }

        /** Is image saved successfully */
        fun isSaveSuccessUser(defaultValue: Boolean = true): Boolean {
            initDefaultPrefs()
            return defaultStorage!!.getBoolean("is_save_success_user", defaultValue)
        }

        /**
         * The parameter defaults to false, so calling this with no argument clears the flag that
         * isSaveSuccessUser reports, which itself defaults to true.
         */
        fun setSaveSuccessUser(isSaveSuccessUser: Boolean = false) {
            initDefaultPrefs()
            configStorage!!.putBoolean("is_save_success_user", isSaveSuccessUser)
        }

        /** A setting of the config storage by its key (TemplateUtils reads the face template tag). */
        fun getString(key: String, defaultValue: String): String? {
            // Returns null only if the store could not be opened; otherwise it returns the saved
            // value or defaultValue.
            initDefaultPrefs()
            return configStorage?.getString(key, defaultValue)
        }

        fun getFrecentJson(): String? {
            initDefaultPrefs()
            // An empty string means nothing has been saved yet, and null means the store could not
            // be opened; the setter overwrites the whole string.
            return configStorage?.getString("json_save_recent", "")
        }

        fun setFrecentJson(jsonString: String) {
            initDefaultPrefs()
            configStorage?.putString("json_save_recent", jsonString)
        }

        fun getRoopImagesJson(): String? {
            initDefaultPrefs()
            return configStorage?.getString("json_save_roop_images", "")
        }

        fun setRoopImagesJson(jsonString: String) {
            initDefaultPrefs()
            configStorage?.putString("json_save_roop_images", jsonString)
        }

        fun setAigcCreationAction(action: Int) {
            initDefaultPrefs()
            configStorage?.putInt("key_aigc_creation_action", action)
        }

        fun getDislikeJson(): String? {
            initDefaultPrefs()
            return configStorage?.getString("json_save_dislike", "")
        }

        fun setDislikeJson(jsonString: String) {
            initDefaultPrefs()
            configStorage?.putString("json_save_dislike", jsonString)
        }

        val isShareFirst: Boolean
            get() {
                initDefaultPrefs()
                // Starts true; the only writer shown, clearShareFirst, stores false, so this
                // reports whether sharing has not yet happened.
                return defaultStorage!!.getBoolean("is_share_first", true)
            }

        fun clearShareFirst() {
            initDefaultPrefs()
            configStorage!!.putBoolean("is_share_first", false)
        }

        var isFirstEnterApp: Boolean
            get() {
                initDefaultPrefs()
                // Defaults to true, so the first launch reads true until a caller stores false.
                return configStorage!!.getBoolean("sp_key_first_enter_app", true)
            }
            set(firstEnterApp) {
                initDefaultPrefs()
                configStorage!!.putBoolean("sp_key_first_enter_app", firstEnterApp)
            }

        fun setFirstOpenHome(value: Boolean) {
            initDefaultPrefs()
            configStorage?.putBoolean("is_first_open_home", value)
        }

        var isEditPageGuide: Boolean
            get() {
                initDefaultPrefs()
                // Defaults to true; isFirstEnterEdit and setFirstEnterEdit below read and write
                // this same key.
                return configStorage?.getBoolean("key_edit_page_guide", true) ?: true
            }
            set(value) {
                initDefaultPrefs()
                configStorage?.putBoolean("key_edit_page_guide", value)
            }

        var isShowGuideStyleSelect: Boolean
            get() {
                initDefaultPrefs()
                return configStorage?.getBoolean("key_show_guide_style_select", false) ?: false
            }
            set(value) {
                initDefaultPrefs()
                configStorage?.putBoolean("key_show_guide_style_select", value)
            }

        var isSwitchGuideStyle: Boolean
            get() {
                initDefaultPrefs()
                return configStorage?.getBoolean("key_switch_guide_style", false) ?: false
            }
            set(value) {
                initDefaultPrefs()
                configStorage?.putBoolean("key_switch_guide_style", value)
            }

        var isRecentTipDialog: Boolean
            get() {
                initDefaultPrefs()
                return configStorage?.getBoolean("key_recent_tip_dialog", true) ?: true
            }
            set(value) {
                initDefaultPrefs()
                configStorage?.putBoolean("key_recent_tip_dialog", value)
            }

        var isShowSplashGuide: Boolean
            get() {
                initDefaultPrefs()
                return configStorage?.getBoolean("key_show_splash_guide", true) ?: true
            }
            set(value) {
                initDefaultPrefs()
                configStorage?.putBoolean("key_show_splash_guide", value)
            }

        var isPackageLoadFailedUpload: Boolean
            get() {
                initDefaultPrefs()
                return configStorage?.getBoolean("package_load_failed_upload", false) ?: false
            }
            set(value) {
                initDefaultPrefs()
                configStorage?.putBoolean("package_load_failed_upload", value)
            }

        var isNeedDelaySubscribeTemplate: Boolean
            get() {
                initDefaultPrefs()
                return configStorage!!.getBoolean("need_delay_subscribe_template", false)
            }
            set(value) {
                initDefaultPrefs()
                configStorage?.putBoolean("need_delay_subscribe_template", value)
            }

        var isAiPhotoGuideNotice: Boolean
            get() {
                initDefaultPrefs()
                // Uses the single-argument getBoolean, so the fallback for an unwritten key comes
                // from the storage library; the ?: false applies only when the store is missing.
                return configStorage?.getBoolean("key_ai_photo_guide_notice") ?: false
            }
            set(value) {
                initDefaultPrefs()
                configStorage?.putBoolean("key_ai_photo_guide_notice", value)
            }

        fun getChannelName(appContext: Context): String {
            // Does not touch the stored settings; it returns an empty string when ChannelReader
            // yields no instance or no name.
            return ChannelReader.getInstance(appContext)?.getChannelName() ?: ""
        }

        fun getOpenCountForThisVersion(defaultValue: Int): Int {
            initDefaultPrefs()
            // The caller supplies the fallback, so a first run can start counting from any value
            // it chooses.
            return defaultStorage!!.getInt("open_count_for_this_version", defaultValue)
        }

        fun setOpenCountForThisVersion(count: Int) {
            initDefaultPrefs()
            configStorage!!.putInt("open_count_for_this_version", count)
        }

        fun setSaveCountForThisVersion(count: Int) {
            initDefaultPrefs()
            configStorage!!.putInt("save_count_for_this_version", count)
        }

        fun getShowCountForThisVersion(defaultValue: Int): Int {
            initDefaultPrefs()
            return defaultStorage!!.getInt("show_count_for_this_version", defaultValue)
        }

        fun setShowCountForThisVersion(count: Int) {
            initDefaultPrefs()
            configStorage!!.putInt("show_count_for_this_version", count)
        }

        val roopAdCount: Int
            get() {
                initDefaultPrefs()
                // -1 marks a count that has never been written, which lets callers tell it apart
                // from a real zero.
                return defaultStorage!!.getInt("roop_ad_count", -1)
            }

        fun setRoopAdCount(count: Int, isRawShowAd: Boolean = false) {
            initDefaultPrefs()
            // With isRawShowAd set, the same count also goes to the raw key. For example,
            // setRoopAdCount(5, true) makes both counts 5, and a later setRoopAdCount(4) changes
            // only roopAdCount to 4 while roopAdRawCount stays 5.
            configStorage?.putInt("roop_ad_count", count)
            if (isRawShowAd) {
                configStorage?.putInt("roop_ad_raw_count", count)
            }
        }

        val roopAdRawCount: Int
            get() {
                initDefaultPrefs()
                return defaultStorage!!.getInt("roop_ad_raw_count", -1)
            }

        fun setSpeedShowTime(time: Int) {
            initDefaultPrefs()
            configStorage?.putInt("speed_show_time", time)
        }

        fun setSpeedCountTime(time: Int) {
            initDefaultPrefs()
            configStorage?.putInt("speed_count_time", time)
        }

        fun getFirstOpenTime(defaultValue: Long): Long {
            initDefaultPrefs()
            // The caller supplies the fallback, which lets it detect a first open by passing a
            // value no real timestamp would have.
            return defaultStorage!!.getLong("first_open_time", defaultValue)
        }

        fun setFirstOpenTime(time: Long) {
            initDefaultPrefs()
            configStorage!!.putLong("first_open_time", time)
        }

        fun getFirstOpenTimeLocalizedCoding(defaultValue: Boolean): Boolean {
            initDefaultPrefs()
            return defaultStorage!!.getBoolean("first_open_time_localized_coding", defaultValue)
        }

        fun setFirstOpenTimeLocalizedCoding(value: Boolean) {
            initDefaultPrefs()
            configStorage!!.putBoolean("first_open_time_localized_coding", value)
        }

        fun getFirstOpenStyleTime(defaultValue: Long): Long {
            initDefaultPrefs()
            return defaultStorage!!.getLong("first_open_style_time", defaultValue)
        }

        fun setFirstOpenStyleTime(time: Long) {
            initDefaultPrefs()
            configStorage!!.putLong("first_open_style_time", time)
        }

        fun getVersionCode(defaultCode: String): String {
            initDefaultPrefs()
            // The ?: turns a null from the store into defaultCode, so the return type can be
            // non-null.
            return defaultStorage!!.getString("version_code", defaultCode) ?: defaultCode
        }

        fun setVersionCode(versionCode: String) {
            initDefaultPrefs()
            configStorage!!.putString("version_code", versionCode)
        }

        var rejectUpgradeCount: Int
            get() {
                initDefaultPrefs()
                // Both the getter and the setter use defaultStorage, and an unwritten count reads
                // as 0.
                return defaultStorage!!.getInt("reject_upgrade_count", 0)
            }
            set(count) {
                initDefaultPrefs()
                defaultStorage!!.putInt("reject_upgrade_count", count)
            }

        var requestFilterTime: Long
            get() {
                initDefaultPrefs()
                // 0 means no request time has been recorded, so the first elapsed-time comparison
                // against it treats the request as long overdue.
                return defaultStorage!!.getLong("request_filter_time", 0)
            }
            set(time) {
                initDefaultPrefs()
                configStorage?.putLong("request_filter_time", time)
            }

        val isWeekAndMonthSubscribeClosed: Boolean
            get() {
                initDefaultPrefs()
                // Only a stored 1 counts as closed. The default 0, or any other value such as 2,
                // reads as open.
                return defaultStorage!!.getInt("week_and_month_subscribe_close", 0) == 1
            }

        fun setWeekAndMonthSubscribeClose(value: Int) {
            initDefaultPrefs()
            configStorage?.putInt("week_and_month_subscribe_close", value)
        }

        fun setPromotionH5AdLink(address: String?) {
            // A null address returns before the store is touched, so it never overwrites a link
            // that was saved earlier.
            if (null == address) return
            initDefaultPrefs()
            configStorage?.putString("h5_ad_link", address)
        }

        var isSalesPromotionOpened: Boolean
            get() {
                initDefaultPrefs()
                return defaultStorage!!.getBoolean("is_sales_promotion_opened", false)
            }
            set(opened) {
                initDefaultPrefs()
                defaultStorage!!.putBoolean("is_sales_promotion_opened", opened)
            }

        fun getUpdateRequestData(): String? {
            initDefaultPrefs()
            // Uses the single-argument getString, so the result for an unwritten key comes from
            // the storage library.
            return defaultStorage!!.getString("app_update_request_data")
        }

        fun setUpdateRequestData(data: String) {
            initDefaultPrefs()
            defaultStorage!!.putString("app_update_request_data", data)
        }

        var updateRequestTime: Long
            get() {
                initDefaultPrefs()
                return defaultStorage!!.getLong("app_update_request_time", 0)
            }
            set(time) {
                initDefaultPrefs()
                defaultStorage!!.putLong("app_update_request_time", time)
            }

        var isHomeTemplatesHelpShown: Boolean
            get() {
                initDefaultPrefs()
                return configStorage?.getBoolean("KEY_home_templates_recommend_help_shown", false) ?: false
            }
            set(shown) {
                initDefaultPrefs()
                configStorage?.putBoolean("KEY_home_templates_recommend_help_shown", shown)
            }

        fun getHomeTemplatesShownDay(defaultValue: String): String? {
            initDefaultPrefs()
            // Stored as a plain string, so comparing it with the current day is left to the
            // caller.
            return defaultStorage!!.getString("KEY_home_templates_recommend_shown_day", defaultValue)
        }

        fun setHomeTemplatesShownDay(data: String) {
            initDefaultPrefs()
            configStorage!!.putString("KEY_home_templates_recommend_shown_day", data)
        }

        fun getHomeTemplatesRecommendData(defaultValue: String): String? {
            initDefaultPrefs()
            return defaultStorage!!.getString("KEY_home_templates_recommend_data", defaultValue)
        }

        fun setHomeTemplatesRecommendData(data: String) {
            initDefaultPrefs()
            configStorage!!.putString("KEY_home_templates_recommend_data", data)
        }

        fun getCountCount(defaultValue: Int): Int {
            initDefaultPrefs()
            return defaultStorage!!.getInt("count_count", defaultValue)
        }

        fun setCountCount(count: Int) {
            initDefaultPrefs()
            configStorage!!.putInt("count_count", count)
        }

        /** App share count */
        fun getShareCount(defaultValue: Int): Int {
            initDefaultPrefs()
            return defaultStorage!!.getInt("share_count", defaultValue)
        }

        fun setShareCount(count: Int) {
            initDefaultPrefs()
            configStorage!!.putInt("share_count", count)
        }

        var isLaunchInitData: Boolean
            get() {
                initDefaultPrefs()
                return configStorage?.getBoolean("key_launch_init_data", false) ?: false
            }
            set(isLaunchInitData) {
                initDefaultPrefs()
                configStorage?.putBoolean("key_launch_init_data", isLaunchInitData)
            }

        /** True at most once a day; records the current time whenever it returns true. */
        val isDailyLaunchSub: Boolean
            get() {
                // Reads the clock once and uses the same value both for the comparison and for the
                // time it stores.
                initDefaultPrefs()
                val currentMills = System.currentTimeMillis()
                val storage = configStorage
                // 86,400,000 ms is 24 × 60 × 60 × 1000, one day. On the first call the stored 0
                // makes the gap huge, so it returns true and records now. A call one hour later
                // sees a gap of 3,600,000, which is smaller, so it returns false.
                if (storage != null && currentMills - storage.getLong("key_launch_subs_value", 0) > 86400000L) {
                    // Because this getter writes the time, reading it twice in a row gives true
                    // and then false; if the store is missing, it returns false and records
                    // nothing.
                    configStorage?.putLong("key_launch_subs_value", currentMills)
                    return true
                }
                return false
            }

        /** True at most once every three days; records the current time whenever it returns true. */
        val isMultiProcessDue: Boolean
            get() {
                initDefaultPrefs()
                // 0 when the key is unwritten, so the first read on a fresh install is always due.
                val multiEnableMills = configStorage!!.getLong("key_multi_process_enable", 0)
                // 259,200,000 ms is 3 × 86,400,000, three days. The clock is read again for the
                // stored value, so the recorded time can be a few milliseconds later than the
                // compared one.
                if (System.currentTimeMillis() - multiEnableMills > 259200000L) {
                    configStorage!!.putLong("key_multi_process_enable", System.currentTimeMillis())
                    return true
                }
                return false
            }

        /** True once a week has passed since the recorded time. */
        val isHomeGuidanceDue: Boolean
            get() {
                initDefaultPrefs()
                // Only reads. The time is written by setHomeGuidanceShownTime, or its alias
                // setShowGuidanceItemHomeFirst, so this stays true until one of those is called.
                val shownMills = defaultStorage!!.getLong("is_show_guidance_item_home_first", 0)
                // 604,800,000 ms is 7 × 86,400,000, one week. A time stored eight days ago gives
                // true, and one stored six days ago gives false.
                return System.currentTimeMillis() - shownMills > 604800000L
            }

        fun setHomeGuidanceShownTime(time: Long) {
            initDefaultPrefs()
            configStorage!!.putLong("is_show_guidance_item_home_first", time)
        }

        var isShowSubscribeExportDialog: Boolean
            get() {
                initDefaultPrefs()
                // Defaults to true, so the dialog counts as enabled until false is stored.
                return configStorage!!.getBoolean("show_subscribe_export_dialog", true)
            }
            set(value) {
                initDefaultPrefs()
                configStorage?.putBoolean("show_subscribe_export_dialog", value)
            }

        var aiVideoHugMaxDailyTimes: Int
            get() {
                initDefaultPrefs()
                // With no stored limit, callers get 3.
                return defaultStorage!!.getInt("KEY_ai_video_hug_max_daily_times", 3)
            }
            set(maxDailyTimes) {
                initDefaultPrefs()
                configStorage!!.putInt("KEY_ai_video_hug_max_daily_times", maxDailyTimes)
            }

        fun getDailyTimes(prefix: String): Int {
            initDefaultPrefs()
            // The prefix is appended with no separator, so each distinct prefix gets its own
            // counter starting at 0; for example, prefix "_a" uses key KEY_daily_times_a.
            return defaultStorage!!.getInt("KEY_daily_times$prefix", 0)
        }

        fun setDailyTimes(prefix: String, times: Int) {
            initDefaultPrefs()
            configStorage!!.putInt("KEY_daily_times$prefix", times)
        }

        var abTestName: String
            get() {
                initDefaultPrefs()
                // A missing name reads as an empty string, not null.
                return defaultStorage!!.getString("ab_test_name") ?: ""
            }
            set(name) {
                initDefaultPrefs()
                configStorage!!.putString("ab_test_name", name)
            }

        var abTestGroup: String
            get() {
                initDefaultPrefs()
                return defaultStorage!!.getString("ab_test_group") ?: ""
            }
            set(group) {
                initDefaultPrefs()
                configStorage!!.putString("ab_test_group", group)
            }

        fun isCountryCodeUserFirstOpenTemplate(defaultValue: Boolean = true): Boolean {
            initDefaultPrefs()
            // Defaults to true; setCountryCodeUserFirstOpenTemplate() with no argument stores
            // false.
            return defaultStorage!!.getBoolean("is_country_code_user_first_open_template", defaultValue)
        }

        fun setCountryCodeUserFirstOpenTemplate(value: Boolean = false) {
            initDefaultPrefs()
            configStorage!!.putBoolean("is_country_code_user_first_open_template", value)
        }

        fun isCountryCodeUserFirstOpenAds(defaultValue: Boolean = true): Boolean {
            initDefaultPrefs()
            return defaultStorage!!.getBoolean("is_country_code_user_first_open_ads", defaultValue)
        }

        fun setCountryCodeUserFirstOpenAds(value: Boolean = false) {
            initDefaultPrefs()
            configStorage!!.putBoolean("is_country_code_user_first_open_ads", value)
        }

        var insLink: String?
            get() {
                initDefaultPrefs()
                return configStorage?.getString("ins_link")
            }
            set(link) {
                // A null link is ignored, so null cannot clear a saved link; an empty string can
                // be stored and makes shouldFollowIns return false.
                if (null == link) return
                initDefaultPrefs()
                configStorage?.putString("ins_link", link)
            }

        var tiktokLink: String?
            get() {
                initDefaultPrefs()
                return configStorage?.getString("tiktok_link")
            }
            set(link) {
                if (null == link) return
                initDefaultPrefs()
                configStorage?.putString("tiktok_link", link)
            }

        var tiktokSns: String?
            get() {
                initDefaultPrefs()
                return configStorage?.getString("tiktok_sns")
            }
            set(sns) {
                if (null == sns) return
                initDefaultPrefs()
                configStorage?.putString("tiktok_sns", sns)
            }

        fun shouldFollowIns(): Boolean {
            // Reading insLink goes through its getter, which calls initDefaultPrefs, so
            // configStorage is already set when the next line reads it.
            val insLink = insLink
            val followedInsLink = configStorage?.getString("followed_ins")
            Logger2.log("SocialLink", "shouldFollowedIns: insLink = $insLink, followedLink = $followedInsLink")
            // True only for a non-empty link that differs from the one last recorded. For example,
            // link "a" with nothing followed gives true; after recordFollowedIns it gives false;
            // if the link later changes to "b", it gives true again.
            return insLink != null && insLink.isNotEmpty() && insLink != followedInsLink
        }

        fun shouldFollowTiktok(): Boolean {
            // As with the Instagram check, reading tiktokLink first runs initDefaultPrefs before
            // configStorage is used.
            val tiktokLink = tiktokLink
            val followedTiktokLink = configStorage?.getString("followed_tiktok")
            Logger2
                .log("SocialLink", "shouldFollowedTiktok: tiktokLink = $tiktokLink, followedLink = $followedTiktokLink")
            // Same rule as shouldFollowIns: a non-empty link that differs from the last one
            // recorded as followed.
            return tiktokLink != null && tiktokLink.isNotEmpty() && tiktokLink != followedTiktokLink
        }

        fun getAdRefreshMrecTime(defaultValue: Long): Long {
            initDefaultPrefs()
            // The caller passes the fallback in milliseconds, which applies until a refresh time
            // is stored.
            return defaultStorage!!.getLong("KEY_AD_REFRESH_MREC_TIME", defaultValue)
        }

        fun setAdRefreshMrecTime(mills: Long) {
            initDefaultPrefs()
            configStorage!!.putLong("KEY_AD_REFRESH_MREC_TIME", mills)
        }

        fun getAdWaitLoadingTime(defaultValue: Long): Long {
            initDefaultPrefs()
            return defaultStorage!!.getLong("KEY_AD_WAIT_LOADING_TIME", defaultValue)
        }

        fun setAdWaitLoadingTime(mills: Long) {
            initDefaultPrefs()
            configStorage!!.putLong("KEY_AD_WAIT_LOADING_TIME", mills)
        }

        fun getAdSceneBlockTime(defaultValue: Long): Long {
            initDefaultPrefs()
            return defaultStorage!!.getLong("KEY_AD_SCENE_BLOCK_TIME", defaultValue)
        }

        fun setAdSceneBlockTime(mills: Long) {
            initDefaultPrefs()
            configStorage!!.putLong("KEY_AD_SCENE_BLOCK_TIME", mills)
        }

        fun getAdSceneBlockTouchList(defaultValue: String): String? {
            initDefaultPrefs()
            // The list is kept as one string, and the caller supplies the fallback when nothing is
            // saved.
            return defaultStorage!!.getString("KEY_AD_SCENE_BLOCK_TOUCH_LIST", defaultValue)
        }

        fun setAdSceneBlockTouchList(list: String) {
            initDefaultPrefs()
            configStorage!!.putString("KEY_AD_SCENE_BLOCK_TOUCH_LIST", list)
        }

        val isLanguageInUse: Boolean
            get() {
                initDefaultPrefs()
                // Defaults to true; the only writer shown, clearChooseLanguageFirst, stores false.
                return defaultStorage!!.getBoolean("is_choose_language_first", true)
            }

        fun clearChooseLanguageFirst() {
            initDefaultPrefs()
            configStorage!!.putBoolean("is_choose_language_first", false)
        }

        fun isHomeGuidanceWaitBgFaceDue(defaultValue: Boolean = true): Boolean {
            initDefaultPrefs()
            // Defaults to true; needShowGuidance and updateGuidanceState below read this key and
            // store false in it.
            return defaultStorage!!.getBoolean("is_show_guidance_wait_bg_face_first", defaultValue)
        }

        fun setHomeGuidanceWaitBgFaceDue(value: Boolean = false) {
            initDefaultPrefs()
            configStorage!!.putBoolean("is_show_guidance_wait_bg_face_first", value)
        }

        fun isRemoveMarkDue(defaultValue: Boolean = true): Boolean {
            initDefaultPrefs()
            // This reads a key of its own; setRemoveMarkDue() with no argument stores false in it.
            return defaultStorage!!.getBoolean("is_show_guidance_bg_hint_face_first", defaultValue)
        }

        fun setRemoveMarkDue(value: Boolean = false) {
            initDefaultPrefs()
            configStorage!!.putBoolean("is_show_guidance_bg_hint_face_first", value)
        }

        fun getLanguageCode(languageCode: String): String {
            initDefaultPrefs()
            // The ?: falls back to the argument if the store returns null, so the result is never
            // null.
            return defaultStorage!!.getString("language_code", languageCode) ?: languageCode
        }

        fun setLanguageCode(languageCode: String) {
            initDefaultPrefs()
            configStorage!!.putString("language_code", languageCode)
        }

        /** The language the user picked in the app; the same setting as the language code. */
        fun getAppLanguage(defaultValue: String): String = getLanguageCode(defaultValue)

        /**
         * Writes the same key as setLanguageCode, so a change through either name shows up through
         * both getters.
         */
        fun setAppLanguage(language: String) = setLanguageCode(language)

        fun getLanguageName(languageName: String): String {
            initDefaultPrefs()
            return defaultStorage!!.getString("language_name", languageName) ?: languageName
        }

        fun setLanguageName(languageName: String) {
            initDefaultPrefs()
            configStorage!!.putString("language_name", languageName)
        }

        fun getLanguageConfig(languageConfig: String): String {
            initDefaultPrefs()
            // The argument doubles as the fallback for an unwritten key or a null from the store.
            return defaultStorage!!.getString("language_config", languageConfig)
                ?: languageConfig
        }

        fun setLanguageConfig(languageConfig: String) {
            initDefaultPrefs()
            configStorage!!.putString("language_config", languageConfig)
        }

        @IapSwitcher
        fun getIapSwitch(@IapSwitcher defaultValue: Int): Int {
            initDefaultPrefs()
            return defaultStorage!!.getInt("IAP_switch", defaultValue)
        }

        fun setIapSwitch(switch: Int) {
            initDefaultPrefs()
            configStorage!!.putInt("IAP_switch", switch)
        }

        var googleDynamicFloor: Double
            get() {
                initDefaultPrefs()
                // The !! turns a missing store into an exception rather than a null; with no saved
                // value, the result is 0.01.
                return configStorage?.getDouble("google_dynamic_floor", 0.01)!!
            }
            set(price) {
                initDefaultPrefs()
                configStorage?.putDouble("google_dynamic_floor", price)
            }

        var bidRvTemplateNum: Int
            get() {
                initDefaultPrefs()
                // With no saved value the result is 1; a missing store throws because of the !!.
                return configStorage?.getInt("bid_rv_template_num", 1)!!
            }
            set(num) {
                initDefaultPrefs()
                configStorage?.putInt("bid_rv_template_num", num)
            }

        var testDownloadUrl: String?
            get() {
                initDefaultPrefs()
                return configStorage?.getString("test_download_url")
            }
            set(url) {
                initDefaultPrefs()
                // Unlike the link setters, this passes null straight to the store instead of
                // skipping the write.
                configStorage?.putString("test_download_url", url)
            }

        fun isOpenPatrons(): Boolean {
            initDefaultPrefs()
            val storage = configStorage
            // An unwritten key reads as 1, so this is on by default; a missing store gives false,
            // and any stored value other than 1 turns it off.
            return storage != null && storage.getInt("open_patrons", 1) == 1
        }

        fun setOpenPatrons(value: Int) {
            initDefaultPrefs()
            configStorage?.putInt("open_patrons", value)
        }

        fun setOpenMatrix(value: Int) {
            initDefaultPrefs()
            configStorage?.putInt("open_matrix", value)
        }

        fun setEventProcessSwitchDeviceLevel(level: Int) {
            initDefaultPrefs()
            configStorage?.putInt("event_process_switch_deviceLevel", level)
        }

        fun setFilmoraGoDiversion(value: String?) {
            initDefaultPrefs()
            // The nullable value goes straight to putString without a null check.
            configStorage?.putString("Filmora_go_diversion", value)
        }

        fun markUseFaceRelateTemplate() {
            initDefaultPrefs()
            // Stores the string "1" under this key; reading it back goes through the generic
            // getString above.
            configStorage?.putString("key_use_face_relate_template_tag", "1")!!
        }

        fun getDeeplinkResId(defaultValue: String): String? {
            initDefaultPrefs()
            return defaultStorage!!.getString("deeplink_resid", defaultValue)
        }

        fun setDeeplinkResId(resId: String) {
            initDefaultPrefs()
            // Both this setter and its getter use defaultStorage directly.
            defaultStorage!!.putString("deeplink_resid", resId)
        }

        fun getDeeplinkTime(time: Long): Long {
            initDefaultPrefs()
            return defaultStorage!!.getLong("deeplink_time", time)
        }

        fun setDeeplinkTime(time: Long) {
            initDefaultPrefs()
            defaultStorage!!.putLong("deeplink_time", time)
        }

        fun setHistorySearch(history: String) {
            initDefaultPrefs()
            defaultStorage!!.putString("history_search", history)
        }

        fun getHistorySearch(): String {
            initDefaultPrefs()
            // An unwritten history reads as an empty string.
            return defaultStorage!!.getString("history_search", "") ?: ""
        }

        fun getConfigStorage(): SharedStorage? {
            initDefaultPrefs()
            // Returns defaultStorage, which after initDefaultPrefs is the same object as
            // configStorage, so callers get the store every accessor here uses.
            return defaultStorage
        }

        fun recordFollowedIns() {
            // Reading insLink initializes the store; a null link returns early and leaves the
            // recorded value unchanged.
            val followedLink = insLink ?: return
            configStorage?.putString("followed_ins", followedLink)
        }

        fun recordFollowedTiktok() {
            // Returns early when no TikTok link is saved, so the last recorded link stays as it
            // was.
            val followedLink = tiktokLink ?: return
            configStorage?.putString("followed_tiktok", followedLink)
        }

        // ---- The names that screens call these settings by.

        fun isVipUser(defaultValue: Boolean) = isVip(defaultValue)
        /**
         * isVipUser above, this method and the next five all forward to isVip, so each of them
         * also returns true in a debug build whatever was stored.
         */
        fun isProUser(defaultValue: Boolean) = isVip(defaultValue)
        fun isAdFree(defaultValue: Boolean) = isVip(defaultValue)
        fun shouldSkipAd(defaultValue: Boolean) = isVip(defaultValue)
        fun getBooleanValue(defaultValue: Boolean) = isVip(defaultValue)
        fun checkFlag(defaultValue: Boolean) = isVip(defaultValue)
        fun getVipStatus(defaultValue: Boolean) = isVip(defaultValue)
        /**
         * Writes the same is_vip key that all the names above read.
         */
        fun setVipStatus(value: Boolean) = setVip(value)
        fun getRecentJson() = getFrecentJson()
        fun setRecentJson(jsonString: String) = setFrecentJson(jsonString)
        fun setShowGuidanceItemHomeFirst(time: Long) = setHomeGuidanceShownTime(time)
        fun markShareNotFirst() = clearShareFirst()
        /**
         * Goes through the isSaveBootPopup getter, so it throws if the store is missing.
         */
        fun isShowSaveBootPopup() = isSaveBootPopup
        fun setShowSaveBootPopup(value: Boolean) {
            isSaveBootPopup = value
        }
        fun isFirstEnterEdit() = isEditPageGuide
        fun setFirstEnterEdit(value: Boolean) {
            isEditPageGuide = value
        }
        /**
         * Reads the need_delay_subscribe_template key, which defaults to false.
         */
        fun isShowSubscribeUnlockDialog() = isNeedDelaySubscribeTemplate
        /**
         * Reads the package_load_failed_upload key, which defaults to false.
         */
        fun isCrashReportEnabled() = isPackageLoadFailedUpload
        fun setInPromotionPage(value: Boolean) {
            isSalesPromotionOpened = value
        }
        fun setWebBannerUrl(url: String?) = setPromotionH5AdLink(url)
        /**
         * Uses the true default of isHomeGuidanceWaitBgFaceDue; updateGuidanceState on the next
         * line stores false in the same key.
         */
        fun needShowGuidance() = isHomeGuidanceWaitBgFaceDue()
        fun updateGuidanceState() = setHomeGuidanceWaitBgFaceDue(false)
        fun getLoadingWaitTime(defaultValue: Long) = getAdWaitLoadingTime(defaultValue)
        fun getRefreshAdTime(defaultValue: Long) = getAdRefreshMrecTime(defaultValue)
        /**
         * Returns bidRvTemplateNum, which is 1 when nothing has been stored.
         */
        fun getRewardThreshold() = bidRvTemplateNum
        /**
         * Returns the same value as tiktokLink, including null when no link is saved.
         */
        val shopFollowDouYinUrl: String? get() = tiktokLink
        /**
         * Does not use the stored settings; it returns an empty string when CountryCodeStore
         * yields no instance or no code.
         */
        fun getCountryCode(context: Context): String = CountryCodeStore.getInstance(context)?.getCountryCode() ?: ""

        /** Whether the full face fusion is offered; the faster variant is used otherwise. */
        fun isFaceFusionAvailable(defaultValue: Boolean): Boolean {
            initDefaultPrefs()
            // The caller supplies the fallback, which applies until a value is stored.
            return defaultStorage!!.getBoolean("face_fusion_available", defaultValue)
        }

        /** The subscription offer of the remote config (2: the yearly free trial). */
        fun getSubscribeType(defaultValue: Int): Int {
            initDefaultPrefs()
            return defaultStorage!!.getInt("subscribe_type", defaultValue)
        }

        /** Cleared by the Application at each start of the main process. */
        @Volatile
        var the5Started = false

        fun getFilmoraDiversion(): DiversionFilmoraBean? {
            // This pair goes straight to the default storage rather than through initDefaultPrefs,
            // so outside the GMS process it reads and writes a different store from the other
            // settings.
            return StorageFactory.getDefaultStorage().getParcelable("key_switch_filmora_switch", DiversionFilmoraBean::class.java)
        }

        fun setFilmoraDiversion(bean: DiversionFilmoraBean) {
            StorageFactory.getDefaultStorage().putParcelable("key_switch_filmora_switch", bean)
        }
    }

    /** Holder of the singleton instance. */
    private object SingletonHolder {
        /**
         * A Kotlin object is created on first access, and that access comes from the companion's
         * instance field.
         */
        val cache = AppConfigCache()
    }
}
