package com.cydelor.store.sticker.server.response;

import android.content.Context;
import android.text.TextUtils;

import com.cydelor.mediabridgelib.bean.Filter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A live sticker: its package on the server (resPackage) and, once downloaded, its folder
 * (resLocal). A makeup sticker's folder holds a config.json naming its filter, strength and
 * makeups: {"filter": "name", "strength": 0.7, "makeups": [{"type": 1, "path": "lips.png",
 * "ratio": 1}]}.
 */
public class Sticker implements Cloneable {
    /** One makeup layer of a sticker; strength is the slider value times ratio. */
    public static class Makeup {
        public int type;
        public String path;
        public float ratio = 1f;
        public float strength = 1f;
    }

    private int resId;
    private String icon;
    private String resPackage;
    private int isNew;
    private String resLocal;
    private boolean makeupSticker;
    private boolean groupScene;
    private int beautyType;
    private int bgmType;
    private boolean needLock;
    private String abKey;
    private String innerFilterName;
    private List<Makeup> innerMakeups;
    private float strength = 0.7f;
    public String time = "";

    public Sticker(int resId, String icon, String resPackage, int isNew) {
        this.resId = resId;
        this.icon = icon;
        this.resPackage = resPackage;
        this.isNew = isNew;
    }

    /** True for no sticker: an empty path or the "sticker/-1000.bundle" placeholder. */
    public static boolean isEmpty(String path) {
        return TextUtils.isEmpty(path) || path.endsWith("-1000.bundle");
    }

    /** A key for looking a sticker up by id in a list (stickers are equal by id). */
    public static Sticker stickerWithId(int resId) {
        return new Sticker(resId, "", "", 0);
    }

    public int getResId() {
        return resId;
    }

    public String getIcon() {
        return icon;
    }

    public String getResPackage() {
        return resPackage;
    }

    public int getIsNew() {
        return isNew;
    }

    public void setIsNew(int isNew) {
        this.isNew = isNew;
    }

    public String getResLocal() {
        return resLocal;
    }

    public void setResLocal(String resLocal) {
        this.resLocal = resLocal;
    }

    public boolean isMakeupSticker() {
        return makeupSticker;
    }

    public void setMakeupSticker(boolean makeupSticker) {
        this.makeupSticker = makeupSticker;
    }

    public boolean isGroupScene() {
        return groupScene;
    }

    public int getBeautyType() {
        return beautyType;
    }

    public int getBgmType() {
        return bgmType;
    }

    public boolean isNeedLockSticker() {
        return needLock;
    }

    public void setNeedLock(boolean needLock) {
        this.needLock = needLock;
    }

    public boolean isABTest() {
        return !TextUtils.isEmpty(abKey);
    }

    public String getAbKey() {
        return abKey;
    }

    /** An A/B value of "0" releases the sticker from its lock. */
    public void checkAbTest(String value) {
        if ("0".equals(value)) {
            needLock = false;
        }
    }

    public String getInnerFilterName() {
        return innerFilterName;
    }

    public List<Makeup> getInnerMakeups() {
        return innerMakeups;
    }

    public float getStrength() {
        return strength;
    }

    public void setStrength(float strength) {
        this.strength = strength;
    }

    private static JSONObject readConfig(Context context, String path) {
        String json = Filter.readText(context, path + "/config.json");
        try {
            return json == null ? null : new JSONObject(json);
        } catch (Exception e) {
            return null;
        }
    }

    /** Reads the filter name and strength from the downloaded folder. */
    public void getFilter(Context context, String path) {
        JSONObject config = readConfig(context, path);
        if (config != null) {
            innerFilterName = config.optString("filter", null);
            strength = (float) config.optDouble("strength", strength);
        }
    }

    /** Reads the makeup layers from the downloaded folder. */
    public void getMakeups(Context context, String path) {
        JSONObject config = readConfig(context, path);
        JSONArray array = config == null ? null : config.optJSONArray("makeups");
        if (array == null) {
            return;
        }
        innerMakeups = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null) {
                Makeup m = new Makeup();
                m.type = o.optInt("type");
                m.path = path + "/" + o.optString("path");
                m.ratio = (float) o.optDouble("ratio", 1);
                m.strength = strength * m.ratio;
                innerMakeups.add(m);
            }
        }
    }

    /** Forgets what was read from the downloaded folder. */
    public void reset() {
        resLocal = null;
        innerFilterName = null;
        innerMakeups = null;
    }

    @Override
    public Sticker clone() {
        try {
            return (Sticker) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Sticker && ((Sticker) o).resId == resId;
    }

    @Override
    public int hashCode() {
        return resId;
    }

    @Override
    public String toString() {
        return "Sticker{" + resId + "}";
    }
}
