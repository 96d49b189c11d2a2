/*
 * A mutable holder of the inputs for creating a task, with a getter and a setter for each field.
 * Defaults are autoDownload true, needFace false, user level and check type 0, an empty url list,
 * empty params and extra maps, and empty gender, skin type and tag. Those fields are non-null
 * unless a setter passes null. Lists and maps are stored and returned by reference, not copied, so
 * edits made through a getter change the param itself. isAutoDownload and getAutoDownload read the
 * same flag, just as getUserLevel and getLevel read the same level.
 */
package com.cydelor.ai.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * What a client needs to create a task: who asks (user, sign key, device, country, language), the
 * template and its parameters, the images, and where the result goes.
 */
public class AiFaceInitParam {
    private String taskId;
    private String taskKey;
    private String modelId;
    private boolean needFace = false;
    private String templateId;
    private String userId;
    private String signKey;
    private String token;
    private String deviceId;
    private String countryCode;
    private String language;
    private String saveDir;
    private boolean autoDownload = true;
    private int userLevel = 0;
    private int checkType = 0;
    private String imagePath;
    /**
     * Starts empty, not null, but setImageUrls(null) makes getImageUrls return null.
     */
    private List<String> imageUrls = new ArrayList<>();
    private HashMap<String, String> params = new HashMap<>();
    /**
     * Holds values of any type, unlike params, which holds only strings.
     */
    private HashMap<String, Object> extra = new HashMap<>();
    /** The parents' data of a baby predict v2 job: the baby's gender, skin type and tag. */
    private String gender = "";
    private String skinType = "";
    private String tag = "";

    public String getTaskId() { return taskId; }
    public void setTaskId(String taskId) { this.taskId = taskId; }
    public String getTaskKey() { return taskKey; }
    public void setTaskKey(String taskKey) { this.taskKey = taskKey; }
    public String getModelId() { return modelId; }
    public void setModelId(String modelId) { this.modelId = modelId; }
    public boolean isNeedFace() { return needFace; }
    public void setNeedFace(boolean needFace) { this.needFace = needFace; }
    public String getTemplateId() { return templateId; }
    public void setTemplateId(String templateId) { this.templateId = templateId; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getSignKey() { return signKey; }
    public void setSignKey(String signKey) { this.signKey = signKey; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public String getCountryCode() { return countryCode; }
    public void setCountryCode(String countryCode) { this.countryCode = countryCode; }
    public String getLanguage() { return language; }
    public void setLanguage(String language) { this.language = language; }
    public String getSaveDir() { return saveDir; }
    public void setSaveDir(String saveDir) { this.saveDir = saveDir; }
    public boolean isAutoDownload() { return autoDownload; }
    /**
     * Returns the same flag as isAutoDownload.
     */
    public boolean getAutoDownload() { return autoDownload; }
    public void setAutoDownload(boolean autoDownload) { this.autoDownload = autoDownload; }
    public int getUserLevel() { return userLevel; }
    public void setUserLevel(int userLevel) { this.userLevel = userLevel; }
    public int getCheckType() { return checkType; }
    public void setCheckType(int checkType) { this.checkType = checkType; }
    public String getImagePath() { return imagePath; }
    public void setImagePath(String imagePath) { this.imagePath = imagePath; }
    public List<String> getImageUrls() { return imageUrls; }
    /**
     * Stores the given list itself, without copying it.
     */
    public void setImageUrls(List<String> imageUrls) { this.imageUrls = imageUrls; }
    public HashMap<String, String> getParams() { return params; }
    /**
     * Stores the given map itself, so the caller's later changes to it show up here.
     */
    public void setParams(HashMap<String, String> params) { this.params = params; }
    public HashMap<String, Object> getExtra() { return extra; }
    public void setExtra(HashMap<String, Object> extra) { this.extra = extra; }
    public String getGender() { return gender; }
    public void setGender(String gender) { this.gender = gender; }
    public String getSkinType() { return skinType; }
    public void setSkinType(String skinType) { this.skinType = skinType; }
    public String getTag() { return tag; }
    public void setTag(String tag) { this.tag = tag; }
    /** The user level under the name the baby predict v2 client reads it by. */
    public int getLevel() { return userLevel; }
}
