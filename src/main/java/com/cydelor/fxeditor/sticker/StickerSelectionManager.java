/*
 * Singleton holding the sticker menu's shared state. Download states are kept per res id; with no
 * state recorded, the contents of the sticker's folder under AppConfig.storagePath decide.
 * Url-to-id entries from setStickerPath let registerSticker find and unpack a finished download.
 * Its public lists and ids are read and changed in place by the adapters.
 */
package com.cydelor.fxeditor.sticker;

import android.content.Context;
import android.util.SparseArray;

import com.cydelor.advanceditor.editbase.AppConfig;
import com.cydelor.fxeditor.SpecialSticker;
import com.cydelor.store.sticker.server.response.Sticker;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The sticker menu's state: the known stickers and their download states ("1" downloading, "2"
 * local, "3" failed, "0" removed), the owned (downloaded) stickers, the selection and the keys of
 * locked and music stickers.
 */
public class StickerSelectionManager {
    private static final StickerSelectionManager INSTANCE = new StickerSelectionManager();

    /**
     * Picks of the deletion screen, edited in place by StickerManagerAdapter.
     */
    public final List<Sticker> selectedStickers = new ArrayList<>();
    public final List<Sticker> ownedStickers = new ArrayList<>();
    public final Set<String> lockedKeys = new HashSet<>();
    private final Set<String> bgmKeys = new HashSet<>();
    private final SparseArray<Sticker> stickers = new SparseArray<>();
    private final Map<Integer, String> states = new HashMap<>();
    private final Map<String, Integer> urlIds = new HashMap<>();
    private final List<SpecialSticker> specialStickers = new ArrayList<>();
    private SpecialSticker specialSticker;
    public int currentSceneId = -1;
    public int currentStickerId = -1;
    public int pendingStickerId = -2;
    public int selectedIndex = -1;
    public boolean showNetworkError = true;

    public static StickerSelectionManager getInstance() {
        return INSTANCE;
    }

    public Sticker getSticker(int resId) {
        return stickers.get(resId);
    }

    public void putSticker(int resId, Sticker sticker) {
        stickers.put(resId, sticker);
    }

    public String getStickerState(int resId) {
        String state = states.get(resId);
        // An explicit state wins; with none, a non-empty folder named after the id means "2", and
        // otherwise the result is null.
        if (state == null && isDownloaded(resId)) {
            return "2";
        }
        return state;
    }

    public void setStickerState(int resId, String state) {
        states.put(resId, state);
    }

    private static boolean isDownloaded(int resId) {
        AppConfig.ensureStoragePath();
        // list() gives null when the folder is missing or not a directory, which counts as not
        // downloaded.
        String[] files = new File(AppConfig.storagePath, String.valueOf(resId)).list();
        return files != null && files.length > 0;
    }

    /** Remembers where a sticker's package is fetched from or stored, to find it again by url. */
    public void setStickerPath(String path, int resId) {
        urlIds.put(path, resId);
    }

    /**
     * The id of the sticker whose package came from the url. After a successful download
     * (success 1) its archive is unpacked into its folder; -1 when that fails.
     */
    public Integer registerSticker(Context context, String url, int success) {
        // A url never passed to setStickerPath yields -1.
        Integer resId = urlIds.get(url);
        if (resId == null) {
            return -1;
        }
        if (success == 1) {
            // Each stored path mapped to the same id that exists as a file is unzipped into a
            // folder named by the id beside it, e.g. dir/pkg.zip for id 12 goes to dir/12.
            for (Map.Entry<String, Integer> e : urlIds.entrySet()) {
                File archive = new File(e.getKey());
                if (e.getValue().equals(resId) && archive.isFile()) {
                    try {
                        com.cydelor.store.extension.model.DownloadManager.unzip(archive,
                                new File(archive.getParent(), String.valueOf(resId)));
                    } catch (java.io.IOException ex) {
                        // An unzip failure marks the sticker failed ("3") and returns at once,
                        // leaving any other archives unpacked.
                        setStickerState(resId, "3");
                        return -1;
                    }
                }
            }
        }
        return resId;
    }

    public void saveSticker(Sticker sticker) {
        // A sticker already present by equals is skipped, so the time stamp is set only on its
        // first save.
        if (!ownedStickers.contains(sticker)) {
            sticker.time = getCurrentTime();
            ownedStickers.add(sticker);
        }
    }

    public void removeOwnedSticker(Sticker sticker) {
        ownedStickers.remove(sticker);
    }

    /** The stickers known locally: bundled or downloaded. */
    public List<Sticker> getLocalStickers() {
        // Owned stickers come first in their order, then each known sticker that is bundled or in
        // state "2" and not yet listed by equals.
        List<Sticker> list = new ArrayList<>(ownedStickers);
        for (int i = 0; i < stickers.size(); i++) {
            Sticker s = stickers.valueAt(i);
            if (!list.contains(s) && (StickerMenu.bundledStickerIds.contains(s.getResId()) || "2".equals(getStickerState(s.getResId())))) {
                list.add(s);
            }
        }
        return list;
    }

    public SpecialSticker getSpecialSticker() {
        return specialSticker;
    }

    public void setSpecialSticker(SpecialSticker specialSticker) {
        this.specialSticker = specialSticker;
    }

    public List<SpecialSticker> getSpecialStickers() {
        return specialStickers;
    }

    public void addLockedKey(String key) {
        lockedKeys.add(key);
    }

    public void removeLockedKey(String key) {
        lockedKeys.remove(key);
    }

    public void addBgmKey(String key) {
        bgmKeys.add(key);
    }

    /** Downloads still running are marked failed. */
    public void clearDownloads() {
        for (Map.Entry<Integer, String> e : states.entrySet()) {
            if ("1".equals(e.getValue())) {
                // setValue through the entry set changes the map in place, which is allowed while
                // iterating.
                e.setValue("3");
            }
        }
    }

    public String getCurrentTime() {
        // 17 digits from year to millisecond, in the US locale so the digits stay ASCII.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
    }

    public void release() {
        // Only the deletion picks are cleared; every other field keeps its value.
        selectedStickers.clear();
    }
}
