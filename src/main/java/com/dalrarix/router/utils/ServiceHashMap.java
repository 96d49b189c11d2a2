/*
 * Stores service info by key and logs a warning through TaskCacheManager.logger before an existing
 * key is overwritten.
 */
package com.dalrarix.router.utils;

import androidx.annotation.Nullable;

import router.TaskCacheManager;

import route.ServiceInfo;

import java.util.HashMap;

/**
 * Service记录Map
 */
public class ServiceHashMap extends HashMap<String, ServiceInfo> {
    @Nullable
    @Override
    public ServiceInfo put(String key, ServiceInfo value) {
        if (containsKey(key)) {
            TaskCacheManager.logger.warn(null, "The [" + key + "] service has been registered in the [" + value.getServiceClass().getSimpleName() + "] implementation and will be overridden (updated).");
        }
        // The warning does not block the write: the new value replaces the old one, which is
        // returned.
        return super.put(key, value);
    }
}
