/*
 * Persists SDK data as JSON text through per-record-type stores taken from one lazily created
 * registry. Queued items (objects, events, requests, payloads) get random UUID keys and are read
 * back in batches as parallel key and value arrays, so a caller can handle the values and later
 * delete exactly those keys. Configs, frequency and network-frequency records use fixed keys and
 * carry the SDK version, which lets readers discard entries written under another version.
 * Frequency records keep a count inside a time window that saveFrequency, recordHit and
 * checkFrequency update together.
 */
package app.store;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.tradplus.ads.base.filter.NetWorkFrequencyUtils;
import com.tradplus.ads.common.g_2;
import com.tradplus.ads.network.FSOpenResponse;
import com.tradplus.ads.network.response.ConfigResponse;
import com.tradplus.ads.pushcenter.event.EventBaseRequest;
import com.tradplus.ads.pushcenter.reqeust.BaseRequest;

import com.cydelor.common.utils.AppContextHolder;
import records.ConfigRecord;
import records.CacheEntry;
import records.EventRecord;
import records.FrequencyRecord;
import records.NetworkFrequencyRecord;
import records.ObjectRecord;
import records.PayloadRecord;
import records.RequestRecord;
import records.ResponseRecord;
import request.RequestParams;
import storage.CacheRegistry;
import storage.CacheStore;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class CacheManager {

    /**
     * Shared by every method; volatile so the double-checked locking in init publishes a fully
     * built registry to other threads.
     */
    private static volatile CacheRegistry<String> cache;

    /**
     * Can be called repeatedly: only the first call that still finds cache null inside the class
     * lock builds the registry, and later calls return at the outer check.
     */
    public static void init(Context context) {
        if (cache == null) {
            synchronized (CacheManager.class) {
                if (cache == null) {
                    cache = RegistryFactory.create(context);
                }
            }
        }
    }

    private static <T> CacheStore<String, T> getStore(Class<T> type) {
        // Falls back to the application context from AppContextHolder when init has not run yet,
        // so every public method can be used without explicit setup.
        if (cache == null) {
            init(AppContextHolder.getInstance().getContext());
        }
        return cache.getStore(type);
    }

    /**
     * Null values are ignored. Each call gets a fresh UUID key, so saving an equal object twice
     * yields two separate records.
     */
    public static void saveObject(Object val) {
        if (val == null) {
            return;
        }
        ObjectRecord cacheObject = new ObjectRecord();
        cacheObject.setKey(UUID.randomUUID().toString());
        cacheObject.setValue(toJsonString(val));
        CacheStore<String, ObjectRecord> store = getStore(ObjectRecord.class);
        store.save(new ObjectRecord[]{cacheObject});
    }

    public static void deleteObjects(String[] keys) {
        CacheStore<String, ObjectRecord> cacheStore = getStore(ObjectRecord.class);
        cacheStore.delete(keys);
    }

    private static String toJsonString(Object obj) {
        // A JSONObject already holds JSON text, so its toString is stored directly; any other
        // object is passed to g_2.e.
        if (obj instanceof JSONObject) {
            return obj.toString();
        }
        return g_2.e(obj);
    }

    /**
     * Keyed by placement id instead of a UUID and stamped with getSdkVersion, so
     * getConfig(placementId, true) can reject an entry written under a different SDK version.
     */
    public static void saveConfig(String placementId, ConfigResponse response) {

        ConfigRecord cacheConfig = new ConfigRecord();
        cacheConfig.setKey(placementId);
        cacheConfig.setVersion(CacheManager.getSdkVersion());
        cacheConfig.setValue(toJsonString(response));

        CacheStore<String, ConfigRecord> configStore =
            getStore(ConfigRecord.class);
        configStore.save(new ConfigRecord[]{cacheConfig});
    }

    public static void saveEvent(EventBaseRequest event) {
        if (event == null) {
            return;
        }
        EventRecord cacheEvent = new EventRecord();
        cacheEvent.setKey(UUID.randomUUID().toString());
        cacheEvent.setValue(toJsonString(event));
        CacheStore<String, EventRecord> eventStore = getStore(EventRecord.class);
        eventStore.save(new EventRecord[]{cacheEvent});
    }

    /**
     * Returns null for a null or empty array; otherwise builds one record per element, saves them
     * all in a single call and returns parallel arrays where keys[i] is the UUID of the record
     * holding vals[i]. A three-element array gives three keys and three values, and those keys can
     * be passed to deleteEvents once the values are handled.
     */
    public static Pair<String[], String[]> saveEventRecords(JSONArray event) {
        if (event == null || event.length() == 0) {
            return null;
        }

        int size = event.length();
        EventRecord[] entries = new EventRecord[event.length()];
        String[] keys = new String[size];
        String[] vals = new String[size];
        for (int i = 0, L = event.length(); i < L; i++) {
            EventRecord cacheEvent = new EventRecord();
            cacheEvent.setKey(UUID.randomUUID().toString());
            keys[i] = cacheEvent.getKey();
            // An exception from get or serialization is swallowed, so the record is still saved
            // and vals[i] takes whatever getValue returns for the unset value.
            try {
                cacheEvent.setValue(toJsonString(event.get(i)));
            } catch (Exception ignore) {
            }
            vals[i] = cacheEvent.getValue();
            entries[i] = cacheEvent;
        }
        CacheStore<String, EventRecord> eventStore = getStore(EventRecord.class);
        eventStore.save(entries);
        return new Pair<>(keys, vals);
    }

    public static void deleteEvents(String[] keys) {
        CacheStore<String, EventRecord> eventStore = getStore(EventRecord.class);
        eventStore.delete(keys);
    }

    public static void saveRequest(BaseRequest request) {
        if (request == null) {
            return;
        }
        RequestRecord cacheRequest = new RequestRecord();
        cacheRequest.setKey(UUID.randomUUID().toString());
        cacheRequest.setValue(toJsonString(request));
        CacheStore<String, RequestRecord> requestStore = getStore(RequestRecord.class);
        requestStore.save(new RequestRecord[]{cacheRequest});
    }

    /**
     * Mirrors saveEventRecords for requests: null or empty input returns null, and the returned
     * keys line up index by index with the stored values.
     */
    public static Pair<String[], String[]> saveRequestRecords(JSONArray request) {
        if (request == null || request.length() == 0) {
            return null;
        }

        int size = request.length();
        RequestRecord[] entries = new RequestRecord[size];
        String[] keys = new String[size];
        String[] vals = new String[size];
        for (int i = 0; i < size; i++) {
            RequestRecord cacheRequest = new RequestRecord();
            cacheRequest.setKey(UUID.randomUUID().toString());
            keys[i] = cacheRequest.getKey();
            try {
                cacheRequest.setValue(toJsonString(request.get(i)));
            } catch (Exception ignore) {
            }
            vals[i] = cacheRequest.getValue();
            entries[i] = cacheRequest;
        }
        CacheStore<String, RequestRecord> requestStore = getStore(RequestRecord.class);
        requestStore.save(entries);
        return new Pair<>(keys, vals);

    }

    public static void deleteRequests(String[] keys) {
        CacheStore<String, RequestRecord> requestStore = getStore(RequestRecord.class);
        requestStore.delete(keys);
    }

    /**
     * Calls w with the current time and y with the SDK version before serializing. The key is the
     * response class name, so each response class reuses one key instead of getting a new UUID per
     * save.
     */
    public static void saveOpenResponse(FSOpenResponse response) {
        response.w(System.currentTimeMillis());
        response.y(CacheManager.getSdkVersion());
        ResponseRecord cacheEvent = new ResponseRecord();
        cacheEvent.setKey(response.getClass().getName());
        cacheEvent.setValue(toJsonString(response));
        cacheEvent.setClassName(response.getClass().getName());
        CacheStore<String, ResponseRecord> responseStore = getStore(ResponseRecord.class);
        responseStore.save(new ResponseRecord[]{cacheEvent});
    }

    public static void saveFrequency(String placementId,
                                     ConfigResponse.FrequencyBean frequencyBean) {
        // Null beans are ignored.
        if (frequencyBean == null) {
            return;
        }
        CacheStore<String, FrequencyRecord> frequencyStore = getStore(FrequencyRecord.class);
        FrequencyRecord cacheFrequency = frequencyStore.get(placementId);
        long now = System.currentTimeMillis();
        // A placement seen for the first time starts its window now; its count is left at the
        // record's default.
        if (cacheFrequency == null) {
            cacheFrequency = new FrequencyRecord();
            cacheFrequency.setKey(placementId);
            cacheFrequency.setStartTime(now);
            cacheFrequency.setUpdateTime(now);
        } else if ((now - cacheFrequency.getStartTime()) / 60 / 1000 >= cacheFrequency.getPeriod()) {
            cacheFrequency.setStartTime(now);
            cacheFrequency.setUpdateTime(now);
            cacheFrequency.setCount(0);
        }
        // Limit and period are refreshed from the bean on every call, even when the window is
        // kept, so new settings apply to the running count.
        cacheFrequency.setLimit(frequencyBean.a());
        cacheFrequency.setPeriod(frequencyBean.d());
        cacheFrequency.setVersion(CacheManager.getSdkVersion());
        frequencyStore.save(new FrequencyRecord[]{cacheFrequency});
    }

    /**
     * Counts one use of the key and does nothing when saveFrequency has not created a record for
     * it, so hits before that are not counted.
     */
    public static void recordHit(String key) {
        CacheStore<String, FrequencyRecord> frequencyStore = getStore(FrequencyRecord.class);
        FrequencyRecord cacheFrequency = frequencyStore.get(key);
        if (cacheFrequency == null) {
            return;
        }
        cacheFrequency.setCount(cacheFrequency.getCount() + 1);
        cacheFrequency.setUpdateTime(System.currentTimeMillis());
        frequencyStore.save(new FrequencyRecord[]{cacheFrequency});

    }

    /**
     * UUID-keyed like saveObject; null params are ignored.
     */
    public static void savePayload(RequestParams params) {
        if (params == null) {
            return;
        }
        PayloadRecord record = new PayloadRecord();
        record.setKey(UUID.randomUUID().toString());
        record.setValue(toJsonString(params));
        CacheStore<String, PayloadRecord> payloadStore = getStore(PayloadRecord.class);
        payloadStore.save(new PayloadRecord[]{record});
    }


    public static void deletePayloads(String[] keys) {
        CacheStore<String, PayloadRecord> payloadStore = getStore(PayloadRecord.class);
        payloadStore.delete(keys);
    }

    /**
     * Passes limit to the store's load and returns null when nothing comes back; otherwise uids[i]
     * is the key of req[i], so the same uids can be given to deleteRequests after the values are
     * used.
     */
    public static Pair<String[], String[]> loadRequests(int limit) {
        CacheStore<String, RequestRecord> requestStore = getStore(RequestRecord.class);
        List<RequestRecord> requests = requestStore.load(limit);
        if (requests == null || requests.size() == 0) {
            return null;
        }
        String[] uids = new String[requests.size()];
        String[] req = new String[requests.size()];
        Pair<String[], String[]> pair = new Pair<>(uids, req);
        for (int i = 0, L = requests.size(); i < L; i++) {
            RequestRecord request = requests.get(i);
            uids[i] = request.getKey();
            req[i] = request.getValue();
        }
        return pair;
    }

    /**
     * Same shape as loadRequests, for the object store; its keys suit deleteObjects.
     */
    public static Pair<String[], String[]> loadObjects(int limit) {
        CacheStore<String, ObjectRecord> requestStore = getStore(ObjectRecord.class);
        List<ObjectRecord> requests = requestStore.load(limit);
        if (requests == null || requests.size() == 0) {
            return null;
        }
        String[] uids = new String[requests.size()];
        String[] req = new String[requests.size()];
        Pair<String[], String[]> pair = new Pair<>(uids, req);
        for (int i = 0, L = requests.size(); i < L; i++) {
            ObjectRecord request = requests.get(i);
            uids[i] = request.getKey();
            req[i] = request.getValue();
        }
        return pair;
    }

    /**
     * Same shape as loadRequests, for events; its keys suit deleteEvents.
     */
    public static Pair<String[], String[]> loadEvents(int limit) {
        CacheStore<String, EventRecord> eventStore = getStore(EventRecord.class);
        List<EventRecord> events = eventStore.load(limit);
        if (events == null || events.size() == 0) {
            return null;
        }
        String[] uids = new String[events.size()];
        String[] evt = new String[events.size()];
        Pair<String[], String[]> pair = new Pair<>(uids, evt);
        for (int i = 0, L = events.size(); i < L; i++) {
            EventRecord event = events.get(i);
            uids[i] = event.getKey();
            evt[i] = event.getValue();
        }
        return pair;
    }

    /**
     * Same shape as loadRequests, for payloads; its keys suit deletePayloads.
     */
    public static Pair<String[], String[]> loadPayloads(int limit) {
        CacheStore<String, PayloadRecord> payloadStore = getStore(PayloadRecord.class);
        List<PayloadRecord> payloads = payloadStore.load(limit);
        if (payloads == null || payloads.size() == 0) {
            return null;
        }
        String[] uids = new String[payloads.size()];
        String[] pays = new String[payloads.size()];
        Pair<String[], String[]> pair = new Pair<>(uids, pays);
        for (int i = 0, L = payloads.size(); i < L; i++) {
            PayloadRecord payload = payloads.get(i);
            uids[i] = payload.getKey();
            pays[i] = payload.getValue();
        }
        return pair;
    }

    /**
     * Returns null when no record exists for the key, or when checkVersion is true and the record
     * was written under another SDK version; with checkVersion false a record of any version is
     * parsed.
     */
    public static ConfigResponse getConfig(String key, boolean checkVersion) {
        ConfigResponse result = null;
        CacheStore<String, ConfigRecord> configStore = getStore(ConfigRecord.class);
        ConfigRecord record = configStore.get(key);
        if (record != null) {
            if (!checkVersion || !isVersionChanged(record.getVersion())) {
                result = parse(record.getValue(), ConfigResponse.class);
            }
        }
        return result;
    }

    /**
     * Copies the stored counters, times, limits and interval into a new bean; returns null when
     * the key is absent or, with checkVersion true, when its version differs from getSdkVersion.
     */
    public static NetWorkFrequencyUtils.NetworkFrequencyBean getNetworkFrequency(String key,
            boolean checkVersion) {
        CacheStore<String, NetworkFrequencyRecord> frequencyStore =
            getStore(NetworkFrequencyRecord.class);

        NetworkFrequencyRecord record = frequencyStore.get(key);
        if (record != null) {
            if (checkVersion && isVersionChanged(record.getVersion())) {
                return null;
            }
            NetWorkFrequencyUtils.NetworkFrequencyBean networkFrequencyBean =
                new NetWorkFrequencyUtils.NetworkFrequencyBean();
            networkFrequencyBean.p(record.getDayTime());
            networkFrequencyBean.n(record.getDayCount());
            networkFrequencyBean.m(record.getHourCount());
            networkFrequencyBean.o(record.getHourTime());
            networkFrequencyBean.r(record.getLastShowTime());
            networkFrequencyBean.k(record.getHourLimit());
            networkFrequencyBean.l(record.getDayLimit());
            networkFrequencyBean.q(record.getInterval());
            return networkFrequencyBean;
        }
        return null;
    }

    public static void clearObjects() {
        CacheStore<String, ObjectRecord> store = getStore(ObjectRecord.class);
        store.clear();
    }

    /**
     * Clears only the queued stores; config, frequency, network-frequency and extra entries stay
     * in place.
     */
    public static void clearAll() {
        clearRequests();
        clearEvents();
        clearObjects();
        clearPayloads();
    }

    public static void clearConfigs() {
        CacheStore<String, ConfigRecord> store = getStore(ConfigRecord.class);
        store.clear();
    }


    public static void clearEvents() {
        CacheStore<String, EventRecord> store = getStore(EventRecord.class);
        store.clear();
    }

    public static void clearRequests() {
        CacheStore<String, RequestRecord> store = getStore(RequestRecord.class);
        store.clear();
    }

    public static void clearPayloads() {
        CacheStore<String, PayloadRecord> store = getStore(PayloadRecord.class);
        store.clear();
    }

    /**
     * The value compared by isVersionChanged and written into config and frequency records.
     */
    public static String getSdkVersion() {
        return "8.7.0.1";
    }

    /**
     * Each key serves as both key and name of its entry. vals may be null, which leaves values
     * unset; when present it must be at least as long as keys.
     */
    public static void savePairs(Pair<String[], String[]> pairs) {
        String[] keys = pairs.first;
        String[] vals = pairs.second;
        CacheEntry[] entries = new CacheEntry[keys.length];
        for (int i = 0, L = keys.length; i < L; i++) {
            CacheEntry entry = new CacheEntry();
            entry.setKey(keys[i]);
            entry.setName(keys[i]);
            if (vals != null) {
                entry.setValue(vals[i]);
            }
            entries[i] = entry;
        }
        CacheStore<String, CacheEntry> store = getStore(CacheEntry.class);
        store.save(entries);
    }

    /**
     * Same shape as loadRequests, for the entries written by savePairs.
     */
    public static Pair<String[], String[]> loadExtras(int limit) {
        CacheStore<String, CacheEntry> store = getStore(CacheEntry.class);
        List<CacheEntry> entries = store.load(limit);
        if (entries == null || entries.size() == 0) {
            return null;
        }
        String[] keys = new String[entries.size()];
        String[] vals = new String[entries.size()];
        for (int i = 0, L = entries.size(); i < L; i++) {
            CacheEntry entry = entries.get(i);
            keys[i] = entry.getKey();
            vals[i] = entry.getValue();
        }
        return new Pair<>(keys, vals);
    }

    public static String getExtraValue(String key) {
        CacheStore<String, CacheEntry> store = getStore(CacheEntry.class);
        CacheEntry entry = store.get(key);
        // An empty stored value is reported as null, the same as a missing entry.
        if (entry != null && !TextUtils.isEmpty(entry.getValue())) {
            return entry.getValue();
        }
        return null;
    }

    public static void deleteExtra(String key) {
        CacheStore<String, CacheEntry> store = getStore(CacheEntry.class);
        store.delete(new String[]{key});
    }

    /**
     * Copies the bean into a record keyed by placement id and stamped with the SDK version;
     * getNetworkFrequency reads it back field by field.
     */
    public static void saveNetworkFrequency(String placementId,
                                            NetWorkFrequencyUtils.NetworkFrequencyBean bean) {
        NetworkFrequencyRecord record = new NetworkFrequencyRecord();
        record.setKey(placementId);
        record.setVersion(CacheManager.getSdkVersion());
        record.setDayCount(bean.f());
        record.setDayTime(bean.h());
        record.setHourTime(bean.g());
        record.setHourCount(bean.e());
        record.setLastShowTime(bean.j());
        record.setHourLimit(bean.a());
        record.setDayLimit(bean.d());
        record.setInterval(bean.i());
        CacheStore<String, NetworkFrequencyRecord> frequencyStore =
            getStore(NetworkFrequencyRecord.class);

        frequencyStore.save(new NetworkFrequencyRecord[]{record});
    }

    // Resets the counter once the period (in minutes) has elapsed, otherwise compares it with the limit.
    public static boolean checkFrequency(String key) {
        CacheStore<String, FrequencyRecord> frequencyStore = getStore(FrequencyRecord.class);
        FrequencyRecord record = frequencyStore.get(key);
        // A key with no record is not limited.
        if (record == null) {
            return true;
        }
        // A limit or period of -1 turns the check off.
        if (record.getLimit() == -1 || record.getPeriod() == -1) {
            return true;
        }
        long now = System.currentTimeMillis();
        // The reset is saved before returning true, so the next call counts from the new start;
        // unlike saveFrequency, the update time is left unchanged here.
        if (((now - record.getStartTime()) / 60 / 1000) >= record.getPeriod()) {
            record.setStartTime(now);
            record.setCount(0);
            frequencyStore.save(new FrequencyRecord[]{record});
            return true;
        }
        // Passes while fewer hits than the limit are recorded: with limit 3, counts 0 to 2 pass
        // and 3 is refused until the window restarts.
        return record.getLimit() > record.getCount();

    }

    public static boolean isVersionChanged(String versionKey) {
        return CacheManager.getSdkVersion().compareTo(versionKey) != 0;
    }

    /**
     * Hands the stored text and the target class to g_2.b; getConfig uses it to rebuild a
     * ConfigResponse.
     */
    private static <T> T parse(String str, Class<T> clazz) {
        return g_2.b(str, clazz);
    }
}
