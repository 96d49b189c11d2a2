/*
 * PagerAdapter with one StickerPageItemView per scene, keyed by scene id. Sticker lists live in
 * stickerMap, also keyed by scene id. A page gets its data when it is instantiated and again
 * whenever notifySceneChanged is called for its id; the call does nothing when no page for that id
 * exists.
 */
package com.cydelor.fxeditor.sticker;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.cydelor.fxeditor.SpecialSticker;
import com.cydelor.store.sticker.server.response.Scene;
import com.cydelor.store.sticker.server.response.Sticker;

import java.util.ArrayList;
import java.util.List;

/** One page per scene, each a StickerPageItemView of the scene's stickers; the "MY" page (-1) shows the owned ones. */
public class StickerPageAdapter extends PagerAdapter {
    private final Context context;
    /**
     * Only the pages currently alive in the pager, keyed by scene id rather than by position.
     */
    private final SparseArray<StickerPageItemView> pages = new SparseArray<>();
    private List<Scene> scenes = new ArrayList<>();
    private SparseArray<List<Sticker>> stickerMap = new SparseArray<>();
    private StickerListAdapter.PageItemListener itemListener;

    public StickerPageAdapter(Context context) {
        this.context = context;
    }

    public void setItemListener(StickerListAdapter.PageItemListener listener) {
        this.itemListener = listener;
    }

    public void setScenes(List<Scene> scenes) {
        this.scenes = scenes;
    }

    public void setStickerMap(SparseArray<List<Sticker>> stickerMap) {
        this.stickerMap = stickerMap;
    }

    /** Shows the scene's stickers again, with the current selection. */
    public void notifySceneChanged(int sceneId) {
        StickerPageItemView page = pages.get(sceneId);
        if (page != null) {
            // May be null when the map holds no list for the scene; it is passed to the page as it
            // is.
            List<Sticker> list = stickerMap.get(sceneId);
            page.setData(list, StickerSelectionManager.getInstance().currentStickerId);
            page.refresh();
        }
    }

    public void setMyStickers(List<Sticker> stickers) {
        // Stored under -1, so the MY page finds the list when it is created later and is refreshed
        // now if it already exists.
        stickerMap.put(-1, stickers);
        notifySceneChanged(-1);
    }

    public void updateSpecialSticker(SpecialSticker special) {
        // The special sticker's main id is used as the scene key.
        notifySceneChanged(special.getMainId());
    }

    @Override
    public int getCount() {
        return scenes.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        int sceneId = scenes.get(position).getSceneId();
        StickerPageItemView page = new StickerPageItemView(context);
        page.setmListener(itemListener);
        pages.put(sceneId, page);
        container.addView(page);
        // Filled right after it is stored, so a new page shows the current data and selection.
        notifySceneChanged(sceneId);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // The page is found by identity, since only the view object is passed in.
        for (int i = 0; i < pages.size(); i++) {
            if (pages.valueAt(i) == object) {
                pages.removeAt(i);
                break;
            }
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page is reported as changed, so notifyDataSetChanged rebuilds all of them, e.g.
        // after setScenes.
        return POSITION_NONE;
    }
}
