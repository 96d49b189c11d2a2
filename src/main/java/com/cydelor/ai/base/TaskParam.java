/*
 * Holds the settings one AI task is created with and turns them into the client's init form.
 * Callers fill it through setters, several of which write the same field under another name, then
 * call toInitParam, which copies most fields across. The task tag, app info, async flag, cache and
 * upload flags, type, poll interval and timeout are not copied and stay here for the caller to
 * read. Defaults keep results saved, the cache used and uploads automatic, with a one second poll
 * interval and a one minute timeout.
 */
package com.cydelor.ai.base;

import com.cydelor.ai.image2video.P2Type;

import java.util.HashMap;

/**
 * What an AI task of a template layer is created with: the key it is found again by, its name, who
 * asks (user, sign key, level, device), the job's parameters and kind, and how its result is
 * polled and kept. A Java class, so that its users may use both the setters and the property form.
 */
public class TaskParam {
    /**
     * The task's key. setKey, setCacheKey and setTaskKey all write it, so the last call of any of
     * them wins.
     */
    private String key;
    private String templateId;
    private String saveDir;
    private String taskTag;
    private String userId;
    private String signKey;
    private int userLevel;
    private HashMap<String, String> params = new HashMap<>();
    private boolean async;
    private String deviceInfo;
    private String appInfo;
    private String modId;
    private boolean needFace;
    private boolean saveResult = true;
    private boolean useCache = true;
    private boolean autoUpload = true;
    private P2Type type;
    /**
     * Poll interval and timeout in milliseconds, 1000 and 60000 by default.
     */
    private long intervalMillis = 1000;
    private long timeoutMillis = 60_000;

    public String getKey() { return key; }
    public String getTemplateId() { return templateId; }
    public void setTemplateId(String value) { templateId = value; }
    public String getSaveDir() { return saveDir; }
    public void setSaveDir(String value) { saveDir = value; }
    public void setKey(String value) { key = value; }
    public void setCacheKey(String value) { key = value; }
    public void setTaskKey(String value) { key = value; }
    public String getTaskTag() { return taskTag; }
    public void setTaskTag(String value) { taskTag = value; }
    /**
     * Writes taskTag, the same field setTaskTag writes.
     */
    public void setTaskName(String value) { taskTag = value; }
    public String getUserId() { return userId; }
    public void setUserId(String value) { userId = value; }
    public String getSignKey() { return signKey; }
    public void setSignKey(String value) { signKey = value; }
    public int getUserLevel() { return userLevel; }
    public void setUserLevel(int value) { userLevel = value; }
    public HashMap<String, String> getParams() { return params; }
    /**
     * A null map becomes a new empty one, so params stays non-null. A given map is kept as the
     * same object, so later changes the caller makes to it are seen here.
     */
    public void setParams(HashMap<String, String> value) { params = value == null ? new HashMap<>() : value; }
    public boolean getAsync() { return async; }
    public void setAsync(boolean value) { async = value; }
    public String getDeviceInfo() { return deviceInfo; }
    public void setDeviceInfo(String value) { deviceInfo = value; }
    /**
     * Writes deviceInfo, which toInitParam sends as the device id.
     */
    public void setDeviceId(String value) { deviceInfo = value; }
    public String getAppInfo() { return appInfo; }
    public void setAppInfo(String value) { appInfo = value; }
    public String getModId() { return modId; }
    public void setModId(String value) { modId = value; }
    public boolean getNeedFace() { return needFace; }
    public void setNeedFace(boolean value) { needFace = value; }
    public boolean getSaveResult() { return saveResult; }
    public void setSaveResult(boolean value) { saveResult = value; }
    public boolean getUseCache() { return useCache; }
    public void setUseCache(boolean value) { useCache = value; }
    public boolean getAutoUpload() { return autoUpload; }
    public void setAutoUpload(boolean value) { autoUpload = value; }
    public P2Type getType() { return type; }
    public void setType(P2Type value) { type = value; }
    public long getIntervalMillis() { return intervalMillis; }
    public void setIntervalMillis(long value) { intervalMillis = value; }
    public long getTimeoutMillis() { return timeoutMillis; }
    public void setTimeoutMillis(long value) { timeoutMillis = value; }

    /** The client's form of these settings. */
    public AiFaceInitParam toInitParam() {
        AiFaceInitParam init = new AiFaceInitParam();
        // The key serves as both the task id and the task key of the init param.
        init.setTaskId(key);
        init.setTaskKey(key);
        init.setTemplateId(templateId);
        init.setSaveDir(saveDir);
        init.setModelId(modId);
        init.setNeedFace(needFace);
        init.setUserId(userId);
        // the user's token is its id, as the preload tasks give it
        init.setToken(userId);
        init.setSignKey(signKey);
        init.setUserLevel(userLevel);
        init.setDeviceId(deviceInfo);
        // saveResult becomes the init param's auto download flag.
        init.setAutoDownload(saveResult);
        // Entries are copied into the map the init param returns, and a repeated key takes this
        // object's value.
        if (params != null) init.getParams().putAll(params);
        return init;
    }
}
