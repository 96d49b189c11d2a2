/*
 * Banner container view that resolves an ordered list of ad network configurations for one slot
 * and fills itself with the first level that delivers a view. Configs come from AdManager, with a
 * fallback list when the primary one is empty, and each index gets a lazily made BannerAd from
 * BannerAdFactory. Without a wait time, levels are tried one after another as a waterfall. With
 * one, the leading sync levels load in parallel, the lowest cached one wins, and a main-looper
 * timer caps how long a filled higher level waits for level 0. Per-level request, show and click
 * data build up in levelEvents and are reported by destroy, which also releases each banner.
 */
package com.cydelor.ad.bannerad;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.cydelor.R;
import com.cydelor.adsdk.Ad;
import com.cydelor.adsdk.AdError;
import com.cydelor.adsdk.AdListener;
import com.cydelor.adsdk.AdManager;
import com.cydelor.adsdk.SwitchUtil;
import com.cydelor.adsdk.util.AdLimit;
import com.cydelor.adsdk.util.AdLog;
import com.cydelor.common.util.NetworkUtil;
import com.cydelor.ad.server.AdItem;
import com.cydelor.common.utils.DensityUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AdView extends RelativeLayout implements Ad {
    private Context context = null;
    /**
     * Ordered ad configurations for adId, where the index is the level and lower levels are tried
     * first; null until loadAds resolves a usable list.
     */
    private AdItem.AdInfo[] adInfos = null;
    /**
     * Parallel to adInfos: slot i holds the BannerAd for adInfos[i], made lazily and kept across
     * later loadAds calls so cached ads can be reused.
     */
    private BannerAd[] bannerAds = null;
    private int adId;
    /**
     * True once a sync-race level has been put on screen; loadSyncLevel, checkSyncLoadDone,
     * showFirstCachedAd, showAdIfPending and the timer all stop on it.
     */
    private boolean loaded = false;
    /**
     * Number of leading sync levels, counted even when a level is skipped; it is also the index
     * where the waterfall resumes after the race. Example: sync, sync, sync, normal gives 3, so
     * loadLevel(3) follows.
     */
    private int syncLevelCount = 0;
    /**
     * Delay in milliseconds passed to postDelayed; 0 disables the parallel sync race.
     */
    private int waitTime = 0;
    /**
     * Keeps startTimer to a single posted runnable and tells level 0's onError that a higher level
     * is already waiting.
     */
    private boolean timerStarted = false;
    /**
     * Main-looper handler, so the timer callback runs on the UI thread where child views are
     * swapped; destroy clears its pending callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // per-level event data, reported when the view is destroyed
    protected Map<Integer, Map<String, String>> levelEvents = new HashMap<>();

    private AdSize adSize;
    private AdListener adListener;

    public AdView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        final TypedArray styledAttributes = context.obtainStyledAttributes(attributeSet, R.styleable.AdView);

        // Without an id attribute the slot id is -1.
        this.adId = styledAttributes.getInteger(R.styleable.AdView_id, -1);

        // An empty or missing bannerSize leaves adSize null; any unrecognised value falls back to
        // MEDIUM.
        String size = styledAttributes.getString(R.styleable.AdView_bannerSize);
        if (!TextUtils.isEmpty(size)) {
            switch (size) {
                case "height_medium":
                    this.adSize = AdSize.MEDIUM;
                    break;
                case "height_large":
                    this.adSize = AdSize.LARGE;
                    break;
                case "height_smart":
                    this.adSize = AdSize.SMART;
                    break;
                case "height_small":
                    this.adSize = AdSize.SMALL;
                    break;
                default:
                    this.adSize = AdSize.MEDIUM;
                    break;
            }
        }

        // TypedArray instances are shared and must be recycled after reading.
        styledAttributes.recycle();
    }

    public AdView(Context context, int adId, AdSize adSize) {
        super(context);
        this.context = context;
        this.adId = adId;
        this.adSize = adSize;
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    /**
     * Runs AdManager.init on its executor if needed, then passes loadAds to
     * DensityUtil.runOnUiThread because loadAds adds and removes child views. Each call starts a
     * new load using the config kept from the first successful resolution.
     */
    public void requestAds() {
        AdManager.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (!AdManager.getInstance().isInitialized()) {
                    AdManager.getInstance().init();
                }

                DensityUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadAds();
                    }
                });
            }
        });
    }

    /**
     * Cancels a pending sync timer, then for each created banner reports that level's collected
     * events under the banner's own adId and releases it through BannerAdFactory; levels with no
     * events are released without a report.
     */
    public void destroy() {
        AdLog.log("%d BannerAd destroy", adId);
        handler.removeCallbacksAndMessages(null);
        if (bannerAds != null) {
            for (int i = 0; i < bannerAds.length; i++) {
                BannerAd bannerAd = bannerAds[i];
                if (bannerAd != null) {
                    if (levelEvents.get(i) != null && context != null) {
                        AdManager.reportLevels(context, bannerAd.adId, levelEvents.get(i));
                    }
                    BannerAdFactory.release(bannerAd);
                }
            }
        }
    }

    private void loadAds() {
        // No network ends the request before any config is read, so adInfos stays as it was.
        if (!NetworkUtil.isNetworkConnected(context)) {
            if (adListener != null) {
                adListener.onPreLoadError(AdError.NO_NETWORK);
            }
            AdLog.log("network is not connected,stop request !");
            return;
        }

        // The config is resolved on the first call that passes the show-period check. Later calls
        // reuse adInfos and bannerAds and skip the show-period check.
        if (adInfos == null) {
            adInfos = AdManager.getInstance().getAdInfos(adId);
            // A failed show-period check clears adInfos so the next call resolves and checks
            // again.
            if (AdManager.getInstance().getShowPeriodChecker() != null && !AdManager.getInstance().getShowPeriodChecker().isShowPeriodValid(context, adId)) {
                if (adListener != null) {
                    adListener.onPreLoadError(AdError.SHOW_PERIOD_ERROR);
                }
                AdLog.log("on load show period error");
                adInfos = null;
                return;
            }

            // An empty primary list switches to the fallback list; its wait time is used only if a
            // fallback item exists, otherwise waitTime keeps its previous value (0 on first use).
            if (adInfos == null || adInfos.length < 1) {
                adInfos = AdManager.getInstance().getFallbackAdInfos(adId);
                if (AdManager.getInstance().getFallbackAdItem(adId) != null) {
                    waitTime = AdManager.getInstance().getFallbackAdItem(adId).waitTime;
                }
            } else {
                waitTime = AdManager.getInstance().getAdItem(adId).waitTime;
            }

            if (adInfos == null || adInfos.length < 1) {
                if (adListener != null) {
                    adListener.onError(AdError.NO_CONFIG);
                }
                return;
            }

            // Sized to the config so level indexes line up with adInfos.
            bannerAds = new BannerAd[adInfos.length];
        }


        // leading sync levels are requested together and raced against the wait timer
        if (waitTime > 0 && adInfos.length > 1 && adInfos[0].isSync() && adInfos[1].isSync()) {
            syncLevelCount = 0;
            loaded = false;
            // The loop stops at the first non-sync level; a level that hits the cache sets loaded,
            // after which the remaining loadSyncLevel calls return at once while still being
            // counted.
            for (int i = 0; i < adInfos.length; i++) {
                if (!adInfos[i].isSync()) {
                    break;
                }

                syncLevelCount++;
                loadSyncLevel(i);
            }
            // Called once after all requests start, so a race in which every sync level was
            // skipped moves straight on to loadLevel(syncLevelCount).
            checkSyncLoadDone();
        } else {
            loadLevel(0);
        }
    }

    /**
     * Waterfall step: skips or fails over to level + 1 recursively until a level starts a load or
     * gives a cached view; past the last level the listener gets NO_MORE_ADS. Example: with three
     * levels where 0 is switched off and 1 exceeds its limit, loadLevel(0) reaches level 2 in one
     * call chain.
     */
    private void loadLevel(final int level) {
        if (level >= adInfos.length) {
            if (adListener != null) {
                adListener.onError(AdError.NO_MORE_ADS);
            }
            return;
        }

        AdLog.log("%d BannerAd loadAd level %d", adId, level);

        if (adInfos[level] == null) {
            loadLevel(level + 1);
            return;
        }

        if (SwitchUtil.isClosed(adInfos[level].channelId, adInfos[level].adTypeId)) {
            AdLog.log("%d Banner index： %d, channelId :  %d switch is close", adId, level, adInfos[level].channelId);
            loadLevel(level + 1);
            return;
        }

        if (AdLimit.isExceedLimit(context, adId, adInfos[level])) {
            AdLog.log("%d BannerAd level %d exceed the limit,load next level ", adId, level);
            loadLevel(level + 1);
            return;
        }

        if (bannerAds[level] == null) {
            AdLog.log("%d BannerAdFactory.make: %s", adId, adInfos[level].toString());
            bannerAds[level] = BannerAdFactory.make(context, adInfos[level], adSize);
        }

        if (bannerAds[level] == null) {
            AdLog.log("%d BannerAd loadAd %d, onError %s", adId, level, AdError.CREATE_FAILED.toString());
            loadLevel(level + 1);
            return;
        }

        // A cached banner is shown at once without setting a listener or recording a request
        // event.
        if (bannerAds[level].isCached()) {
            AdLog.log("%d BannerAd loadAd level %d by cache.", adId, level);
            if (bannerAds[level].getView() != null) {
                removeAllViews();
                addView(bannerAds[level].getView());
                if (adListener != null) {
                    adListener.onLoaded(bannerAds[level]);
                }
            }
            return;
        }

        // A fresh listener is set per attempt, capturing level so callbacks report and fail over
        // for the right index.
        bannerAds[level].setAdListener(new AdListener() {
            @Override
            public void onPreLoadError(AdError adError) {
                AdLog.log("%d BannerAd PreLoadError index: %d", adId, level);
                if (adListener != null) {
                    adListener.onPreLoadError(adError);
                }
            }

            @Override
            public void onLoaded(Ad ad) {
                reportEvent(level, "request", "filled");
                AdLog.log("%d BannerAd loadAd %d, onLoaded", adId, level);
                BannerAd bannerAd = (BannerAd) ad;
                if (bannerAd.getView() != null) {
                    removeAllViews();
                    addView(bannerAd.getView());
                    if (adListener != null) {
                        adListener.onLoaded(ad);
                    }
                    // recordLoaded counts only fills that produced a view.
                    AdLimit.recordLoaded(context, adId, adInfos[level]);
                }
            }

            @Override
            public void onError(AdError error) {
                reportEvent(level, "request", "no_fill");
                AdLog.log("%d BannerAd loadAd %d, onError %s", adId, level, error.toString());
                // no_fill moves the waterfall on to the next level.
                loadLevel(level + 1);
            }

            @Override
            public void onClicked(Ad ad) {
                reportEvent(level, "click", "1");
                AdLog.log("%d BannerAd loadAd %d, onClicked", adId, level);
                if (adListener != null) {
                    adListener.onClicked(ad);
                }
            }

            @Override
            public void onShow(Ad ad) {
                reportEvent(level, "show", "1");
                if (adListener != null) {
                    adListener.onShow(ad);
                }
                if (AdManager.getInstance().getShowPeriodChecker() != null) {
                    AdManager.getInstance().getShowPeriodChecker().recordShow(context, adId);
                }
                AdLog.log("%d BannerAd saveShowPeriod", adId);
            }
        });
        bannerAds[level].load();
        // The request entry is keyed by type, so a later onLoaded or onError replaces this status
        // with filled or no_fill.
        reportEvent(level, "request", "no_response");
    }

    /**
     * Same gating as loadLevel, but a skipped level just returns instead of advancing, since
     * loadAds already requests every sync level. A level left without a banner counts as finished
     * in checkSyncLoadDone and is ignored by showFirstCachedAd.
     */
    private void loadSyncLevel(final int level) {
        if (level >= adInfos.length) {
            return;
        }
        if (adInfos[level] == null) {
            return;
        }

        if (loaded) {
            return;
        }
        AdLog.log("%d BannerAd loadAd level %d , sync load", adId, level);

        if (SwitchUtil.isClosed(adInfos[level].channelId, adInfos[level].adTypeId)) {
            AdLog.log("%d banner index： %d, channelId :  %d switch is close", adId, level, adInfos[level].channelId);
            // A closed switch skips this level; the sync race goes on with the remaining levels.
            return;
        }

        if (AdLimit.isExceedLimit(context, adId, adInfos[level])) {
            AdLog.log("%d BannerAd level %d exceed the limit,load next level ", adId, level);
            return;
        }

        if (bannerAds[level] == null) {
            AdLog.log("%d BannerAdFactory.make: %s", adId, adInfos[level].toString());
            bannerAds[level] = BannerAdFactory.make(context, adInfos[level], adSize);
        }

        if (bannerAds[level] == null) {
            AdLog.log("%d BannerAd loadAd %d, onError %s", adId, level, AdError.CREATE_FAILED.toString());
            return;
        }

        if (bannerAds[level].isCached()) {
            AdLog.log("%d BannerAd loadAd level %d by cache.", adId, level);
            if (bannerAds[level].getView() != null) {
                // A cached level wins the race immediately.
                loaded = true;
                removeAllViews();
                addView(bannerAds[level].getView());
                if (adListener != null) {
                    adListener.onLoaded(bannerAds[level]);
                }
            }
            return;
        }

        bannerAds[level].setAdListener(new AdListener() {
            @Override
            public void onPreLoadError(AdError adError) {
                AdLog.log("%d BannerAd PreLoadError index: %d", adId, level);
                if (adListener != null) {
                    adListener.onPreLoadError(adError);
                }
            }

            @Override
            public void onLoaded(Ad ad) {
                reportEvent(level, "request", "filled");
                AdLog.log("%d BannerAd loadAd %d, sync load success", adId, level);
                bannerAds[level] = (BannerAd) ad;
                // Level 0, or any level when level 0 has no banner or has failed, is shown at
                // once; a higher level that fills while level 0 is pending starts the wait timer.
                // Example: levels 0 to 2 are sync and level 1 fills first, so level 0 gets
                // waitTime ms before the lowest cached level is shown.
                if (level != 0 && bannerAds[0] != null && !bannerAds[0].loadDone) {
                    startTimer();
                } else {
                    showAdIfPending(level);
                }
            }

            @Override
            public void onError(AdError error) {
                reportEvent(level, "request", "no_fill");
                AdLog.log("%d BannerAd loadAd %d, onError %s", adId, level, error.toString());
                // Marks this level finished for checkSyncLoadDone.
                bannerAds[level].loadDone = true;

                // If level 0 fails while the timer runs, the lowest cached higher level is shown
                // without waiting for the timer.
                if (level == 0 && timerStarted) {
                    showFirstCachedAd();
                } else {
                    checkSyncLoadDone();
                }
            }

            @Override
            public void onClicked(Ad ad) {
                reportEvent(level, "click", "1");
                AdLog.log("%d BannerAd loadAd %d, onClicked", adId, level);
                if (adListener != null) {
                    adListener.onClicked(ad);
                }
            }

            @Override
            public void onShow(Ad ad) {
                reportEvent(level, "show", "1");
                if (adListener != null) {
                    adListener.onShow(ad);
                }
                if (AdManager.getInstance().getShowPeriodChecker() != null) {
                    AdManager.getInstance().getShowPeriodChecker().recordShow(context, adId);
                }
            }
        });
        bannerAds[level].load();
        reportEvent(level, "request", "no_response");
    }

    /**
     * A filled level leaves loadDone false and so holds off the waterfall; showing it is left to
     * the timer or to level 0's onError.
     */
    private void checkSyncLoadDone() {
        if (loaded) {
            return;
        }

        // loadDone is set only by a sync level's onError, so this falls through only when every
        // sync level has failed or was skipped. Loading then continues one level at a time from
        // the first non-sync level.
        for (int i = 0; i < syncLevelCount; i++) {
            if (bannerAds[i] != null && !bannerAds[i].loadDone) {
                return;
            }
        }
        AdLog.log("%d Banner ads sync load over, load next level ", adId);
        loadLevel(syncLevelCount);
    }

    /**
     * Picks the lowest-index sync level whose banner reports isCached, so level order decides the
     * winner rather than fill order; if none is cached nothing happens and loaded stays false.
     */
    private void showFirstCachedAd() {
        if (loaded) {
            return;
        }

        AdLog.log("%d  Banner check all sync load", adId);
        for (int i = 0; i < syncLevelCount; i++) {
            if (bannerAds[i] != null && bannerAds[i].isCached()) {
                showAdIfPending(i);
                break;
            }
        }
    }

    /**
     * loaded is set before the view check, so any call here closes the race; recordLoaded only
     * counts a level whose view was added.
     */
    private void showAdAt(int index) {
        loaded = true;
        AdLog.log("%d BannerAd loadAd index :%d, loaded done !!!", adId, index);
        BannerAd bannerAd = bannerAds[index];
        if (bannerAd != null && bannerAd.getView() != null) {
            removeAllViews();
            addView(bannerAd.getView());
            if (adListener != null) {
                adListener.onLoaded(bannerAd);
            }
            AdLimit.recordLoaded(context, adId, adInfos[index]);
        }
    }

    /**
     * Creates the level's map on first use with apiVersion, country and slotId. click and show
     * keep running counts stored as strings, so a second click stores "2"; request keeps only the
     * last status written.
     */
    private void reportEvent(int level, String type, String result) {
        if (levelEvents.get(level) == null) {
            Map<String, String> map = new HashMap<>();
            map.put("apiVersion", "v1_5");
            map.put("country", Locale.getDefault().getCountry());
            map.put("slotId", "" + adId);
            levelEvents.put(level, map);
        }

        if ("click".equals(type)) {
            int count = 1;
            if (levelEvents.get(level).containsKey("click")) {
                count += Integer.parseInt(levelEvents.get(level).get("click"));
            }
            result = "" + count;
        } else if ("show".equals(type)) {
            int count = 1;
            if (levelEvents.get(level).containsKey("show")) {
                count += Integer.parseInt(levelEvents.get(level).get("show"));
            }
            result = "" + count;
        }

        levelEvents.get(level).put(type, result);
    }

    /**
     * When the posted runnable fires it shows the lowest cached sync level, or if none, resumes
     * the waterfall at the first non-sync level.
     */
    private void startTimer() {
        if (loaded || timerStarted) {
            return;
        }
        timerStarted = true;
        AdLog.log("start timer ,wait %d", waitTime);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AdLog.log("timer is done");
                showFirstCachedAd();
                if (!loaded) {
                    loadLevel(syncLevelCount);
                }
            }
        }, waitTime);
    }

    private void showAdIfPending(int level) {
        if (loaded) {
            return;
        }

        showAdAt(level);
    }

    /**
     * adInfos is resolved once and then reused, so a new id does not change the config after the
     * first successful loadAds.
     */
    public void setAdId(int adId) {
        this.adId = adId;
    }

    /**
     * Read when a level's banner is first made, so banners already created keep their old size.
     */
    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }
}
