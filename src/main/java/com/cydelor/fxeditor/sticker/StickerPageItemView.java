/*
 * One page of a sticker pager: a vertical 5-column grid, or an empty-state text when there is
 * nothing to show. The view keeps its own copy of the list in stickers, separate from the
 * adapter's data. setData fills both, refresh switches visibility based on the copy, and
 * scrollToSticker looks up the position in the copy.
 */
package com.cydelor.fxeditor.sticker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.advanceditor.editbase.AppConfig;
import com.cydelor.fxeditor.R;
import com.cydelor.store.sticker.server.response.Sticker;

import java.util.ArrayList;
import java.util.List;

public class StickerPageItemView extends LinearLayout {

    private RecyclerView recyclerView;
    private TextView emptyTipText;
    private List<Sticker> stickers;
    private StickerListAdapter adapter;

    public StickerPageItemView(Context context) {
        super(context);
        initView();
    }

    public StickerPageItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LinearLayout.inflate(getContext(), R.layout.view_page_item, this);

        recyclerView = findViewById(R.id.recycle_view_page);
        LinearLayoutManager layoutManager = new GridLayoutManager(getContext(), 5);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new StickerListAdapter(getContext(), new ArrayList<Sticker>(), recyclerView);
        recyclerView.setAdapter(adapter);

        emptyTipText = findViewById(R.id.null_data_tip_txt);
        stickers = new ArrayList<>();
    }

    public boolean hasData() {
        return stickers != null && stickers.size() > 0;
    }

    public void refresh() {
        if (stickers == null || stickers.isEmpty()) {
            emptyTipText.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyTipText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    public void scrollToSticker(int stickerId) {
        // Returns early for id -1, a missing view or an empty copy.
        if (stickerId == -1 || recyclerView == null || stickers.isEmpty()) {
            return;
        }

        // indexOf relies on Sticker's equals matching the instance built from stickerId against
        // the list entries.
        int position = stickers.indexOf(Sticker.stickerWithId(stickerId));
        if (position == -1) {
            return;
        }

        // Each row is taken as screenWidth / 5 pixels tall. For position 12 with width 1080, the
        // row is 2, giving 2 * 1080 / 5 = 432. Subtracting the current scroll offset turns that
        // target into a relative scroll distance.
        int offsetY = (position / 5) * AppConfig.getInstance().screenWidth / 5;
        int scrollOffset = recyclerView.computeVerticalScrollOffset();
        int scrollY = offsetY - scrollOffset;
        recyclerView.smoothScrollBy(0, scrollY, new LinearInterpolator());
    }

    public void setmListener(StickerListAdapter.PageItemListener listener) {
        this.adapter.setListener(listener);
    }

    /*
    stickerId 为 -1 时，空数据会清空列表，并刷新显示
    */
    public void setData(List<Sticker> stickerList, int stickerId) {
        // A non-empty list replaces the copy, and the adapter receives the list together with
        // stickerId. An empty list clears the copy only when stickerId is -1 and leaves the
        // adapter untouched. An empty list with any other id changes nothing.
        if (stickerList != null && !stickerList.isEmpty()) {
            stickers.clear();
            stickers.addAll(stickerList);
            adapter.setData(stickerList, stickerId);
        } else if (stickerId == -1) {
            stickers.clear();
        }

        // Visibility is refreshed only for id -1, so other ids rely on the adapter's own update.
        if (stickerId == -1) {
            refresh();
        }
    }
}
