/*
 * Loads filter resource groups for the editor and turns them into FilterGroup headers with
 * FilterItem children for a callback. The remote group list is cached as JSON under one key in
 * TaskCacheManager and is treated as fresh for 24 hours. requestFilters chooses between the cache
 * and the remote component based on cache age and network state. When the cache is stale and the
 * network is up, onSuccess can be called twice: first with the cached data, then with the remote
 * result. Filter packages are downloaded into the filter directory under their resId, and
 * loadLocalFilter reads them back from the same path.
 */
package com.cydelor.edit.filter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.cydelor.store.extension.model.DownLoadType;
import com.cydelor.base.AppConfigCache;
import com.cydelor.base.CountryCodeStore;
import com.cydelor.base.util.FileUtil;
import com.cydelor.common.utils.LayoutUtils;
import com.cydelor.common.utils.GroupNameUtils;
import app.json.JsonUtils;
import com.cydelor.common.utils.Logger2;
import com.cydelor.edit.filter.service.MvNetWorkImp;
import com.cydelor.edit.StringRes2;
import com.cydelor.mediabridgelib.bean.Filter;
import com.cydelor.mediabridgelib.util.CommonUtil;
import com.calnonex.component.base.ComponentFactory;
import com.calnonex.component.base.component.res.IResComponent;
import com.calnonex.component.base.component.res.RemoteResource;
import com.calnonex.component.base.component.res.ResourceGroup;
import com.calnonex.component.base.component.res.bean.ResType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import router.TaskCacheManager;

import resource.ResourceConfig;

import toast.ToastUtils;

public class FilterManager {

    /**
     * Holder idiom: the instance is created when the holder class is first loaded, which is on the
     * first getInstance call.
     */
    private static class FilterManagerHolder {
        private static final FilterManager instance = new FilterManager();

        static FilterManager getInstance() {
            return instance;
        }
    }

    private IResComponent resComponent;

    private FilterManager() {
        resComponent = ComponentFactory.Companion.getInstance().getResComponent();
    }

    public static FilterManager getInstance() {
        return FilterManagerHolder.getInstance();
    }

    /**
     * Fresh, non-empty cache: deliver it and stop. Fresh but empty cache while offline: fail.
     * Fresh but empty cache while online: fall through to a remote request. Stale cache while
     * online: deliver any cached data, then also request remotely. Stale cache while offline: show
     * a toast, then deliver the cache or fail, and stop.
     */
    public void requestFilters(Context context, FilterCallback callback) {
        if (callback == null) {
            return;
        }

        List<ResourceGroup> cachedGroups = null;
        if (!isCacheExpired()) {
            cachedGroups = loadCachedGroups(context);
            if (cachedGroups != null && cachedGroups.size() > 0) {
                callback.onSuccess(buildFilterGroups(context, cachedGroups));

                Log.d("FilterManager", "request cache filter data");
                return;
            } else if (!CommonUtil.isNetworkAvailable(context)) {
                ToastUtils.show(context, StringRes2.network_error);
                callback.onFailure("network error.");
                return;
            }
        } else if (CommonUtil.isNetworkAvailable(context)) {
            cachedGroups = loadCachedGroups(context);
            if (cachedGroups != null && cachedGroups.size() > 0) {
                callback.onSuccess(buildFilterGroups(context, cachedGroups));

                Log.d("FilterManager", "preload cache filter");
            }
        } else {
            ToastUtils.show(context, StringRes2.network_error);

            cachedGroups = loadCachedGroups(context);
            if (cachedGroups != null && cachedGroups.size() > 0) {
                callback.onSuccess(buildFilterGroups(context, cachedGroups));

                Log.d("FilterManager", "request cache filter data");
            } else {
                callback.onFailure("network error.");
            }

            return;
        }

        // The country code comes from the current locale and is passed along with the resource
        // level to the remote request.
        String countryCode = LayoutUtils.getLocale().getCountry();
        resComponent.getRemoteResGroupList(context.getApplicationContext(), ResType.FILTER.getId(), ResourceConfig.INSTANCE.getLevel(context), countryCode,
                e -> onRemoteFailed(context, callback, e),
                list -> this.onRemoteSucceeded(context, callback, list));
    }

    private boolean isCacheExpired() {
        long lastUpdateTime = AppConfigCache.getAppStorage().getRequestFilterTime();
        // The limit is 86,400,000 ms, which is 24 hours since the last successful remote save.
        return (System.currentTimeMillis() - lastUpdateTime) > (24 * 60 * 60 * 1000L);
    }

    /**
     * Returns null because the failure lambda has a Kotlin Unit return type.
     */
    private Unit onRemoteFailed(Context context, FilterCallback callback, String e) {
        ToastUtils.show(context, StringRes2.load_failed);
        callback.onFailure(e);
        Log.d("FilterManager", "request remote filter data failed!!");
        return null;
    }

    private Unit onRemoteSucceeded(Context context, FilterCallback callback, List<? extends ResourceGroup> value) {
        Log.d("FilterManager", "request remote filter data succeed!!");

        // The cache and its timestamp are written only for a non-empty list whose JSON is not
        // empty. An empty reply leaves the old cache and its age unchanged.
        if (value != null && value.size() > 0) {
            String cacheJson = JsonUtils.toJson(value);
            if (!TextUtils.isEmpty(cacheJson)) {
                TaskCacheManager.put(context, "sp_key_beat_filter_resource", cacheJson);

                AppConfigCache.getAppStorage().setRequestFilterTime(System.currentTimeMillis());
            }
        }
        // Runs even for an empty or null list. A null list reaches the callback as
        // onSuccess(null).
        callback.onSuccess(buildFilterGroups(context, value));

        return null;
    }

    private List<ResourceGroup> loadCachedGroups(Context context) {
        // An empty default means nothing is cached, and the method returns null.
        String value = (String)TaskCacheManager.get(context, "sp_key_beat_filter_resource", "");
        List<ResourceGroup> cachedGroups = null;
        if (!TextUtils.isEmpty(value)) {
            cachedGroups = JsonUtils.fromJsonList(value, ResourceGroup.class);
        }

        return cachedGroups;
    }

    /**
     * Returns null for null input. Otherwise it returns one FilterGroup per group, in order. A
     * group with no resource list keeps null children.
     */
    private List<FilterItem> buildFilterGroups(Context context, List<? extends ResourceGroup> groups) {
        if (groups == null) {
            return null;
        }

        List<FilterItem> result = new ArrayList<>();
        for (int i = 0; i < groups.size(); i ++) {
            ResourceGroup group = groups.get(i);
            FilterGroup filterGroup = new FilterGroup();
            filterGroup.setPreviewUrl(group.getSmallImgUrl());
            filterGroup.setDisplayName(group.getGroupName());
            // Children receive the same index i as their group, not their own index within the
            // list.
            filterGroup.setPosition(i);

            if (group.getResourceList() != null) {
                List<FilterItem> children = new ArrayList<>();
                for (RemoteResource resource: group.getResourceList()) {
                    FilterItem item = new FilterItem();
                    item.setResourceId(resource.getId());
                    item.setResId(resource.getResId());
                    // Prefers the name localized by CountryCodeStore. If that is empty, it uses
                    // the GroupNameUtils name with the flag set to false.
                    String displayName = CountryCodeStore.Companion.getLocalizedName(context, resource.getResShowName());
                    if (TextUtils.isEmpty(displayName)) {
                        displayName = GroupNameUtils.INSTANCE.getName(resource.getResShowName(), false);
                    }
                    item.setDisplayName(displayName);
                    item.setInternalName(GroupNameUtils.INSTANCE.getName(resource.getResShowName(), true));
                    item.setPreviewUrl(resource.getV1PreviewUrl());
                    item.setPackageUrl(resource.getPackageUrl());
                    item.setPackageSize(resource.getPackageSize());
                    item.setFilter(loadLocalFilter(context, resource.getResId()));
                    // Parses the per-resource extra JSON. Without a parsed bean, intensity stays
                    // at 0.75.
                    FilterExtraBean extraBean = JsonUtils.fromJson(resource.getExtra(), FilterExtraBean.class);
                    float intensity = 0.75f;
                    if (extraBean != null) {
                        intensity = extraBean.intensity;
                        Logger2.debug("FilterManager", "Extra intensity=" + intensity + ", name=" + displayName);
                    }
                    item.setIntensity(intensity);
                    item.setPosition(i);

                    children.add(item);
                }

                filterGroup.setChildren(children);
            }

            result.add(filterGroup);
        }

        return result;
    }

    public void downloadFilter(Context context, FilterItem item, download.FileWriteCallback callback) {
        // Uses the same filterDir/resId path that loadLocalFilter checks, so a finished download
        // is picked up the next time groups are built.
        String filePath = FileUtil.getFilterDir(context) + File.separator + item.getResId();
        // The task key is "filter_" followed by resId, and the package is fetched as a 7z download
        // of the given size.
        MvNetWorkImp.INSTANCE.download("filter_" + item.getResId(), item.getPackageUrl(),
                filePath, item.getPackageSize(), DownLoadType._7Z, callback);
    }

    /**
     * Returns a Filter over the package path if that path exists, otherwise null.
     */
    public Filter loadLocalFilter(Context context, int resId) {
        String filePath = FileUtil.getFilterDir(context) + File.separator + resId;
        File file = new File(filePath);
        if (file.exists()) {
            return new Filter(context, file.getAbsolutePath());
        } else {
            return null;
        }
    }

    /**
     * Receives either the built group list or a failure message from requestFilters.
     */
    public interface FilterCallback {
        void onSuccess(List<FilterItem> result);

        void onFailure(String msg);
    }

}
