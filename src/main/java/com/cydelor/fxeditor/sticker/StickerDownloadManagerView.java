/*
 * A sticker-management panel with a 5-column grid, a select-all toggle, a delete button, a close
 * button and an empty-state tip. The selection lives in the shared StickerSelectionManager
 * singleton. The adapter reports each change through its listener, which redraws the delete icon,
 * the count badge and the select-all icon. Close and delete taps only reach OnActionListener, and
 * the deletion itself happens there. setData resets the selection and sets totalCount, which the
 * select-all state is compared against, so it should be called before the user interacts.
 */
package com.cydelor.fxeditor.sticker;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.fxeditor.R;
import com.cydelor.store.sticker.server.response.Sticker;

import java.util.List;

public class StickerDownloadManagerView extends RelativeLayout implements View.OnClickListener {

    private ImageView closeIcon = null;
    private ImageView deleteIcon = null;
    private ImageView selectAllIcon = null;
    private TextView selectCountText;
    private RecyclerView recyclerView = null;
    private StickerManagerAdapter adapter = null;

    private RelativeLayout nullDataTipLayout;

    private OnActionListener listener;
    /**
     * Holds the action of the next select-all tap: true means select everything, false means clear
     * the selection.
     */
    private boolean allSelected = true;

    private int totalCount = 0;

    public interface OnActionListener {
        void onCloseClick();

        void onDeleteClick();
    }

    private void initView() {
        RelativeLayout.inflate(getContext(), R.layout.sticker_download_manager_view, this);

        nullDataTipLayout = findViewById(R.id.null_data_tip_rl);
        closeIcon = findViewById(R.id.iv_close);
        closeIcon.setOnClickListener(this);

        selectAllIcon = findViewById(R.id.select_all_iv);
        selectAllIcon.setOnClickListener(this);

        deleteIcon = findViewById(R.id.delete_select_iv);
        deleteIcon.setOnClickListener(this);

        selectCountText = findViewById(R.id.select_sticker_count_txt);

        recyclerView = findViewById(R.id.rv_sticker_list);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 5));
        adapter = new StickerManagerAdapter(getContext());
        recyclerView.setAdapter(adapter);
        adapter.setOnSelectionChangeListener(new StickerManagerAdapter.SelectionChangeListener() {
            @Override
            public void onSelectionChanged() {
                // With totalCount 10 and 10 selected, the cancel icon is shown and the next tap
                // clears. With 9 selected, the next tap selects all. An empty list also matches,
                // since 0 equals 0.
                int selectCount = StickerSelectionManager.getInstance().selectedStickers.size();
                boolean hasSelected = selectCount > 0;
                setDeleteIconStatus(hasSelected);
                setSelectCountTxt(hasSelected);
                selectAllIcon.setImageResource(selectCount == totalCount
                        ? R.drawable.select_all_cancel : R.drawable.select_all_image);
                allSelected = selectCount != totalCount;
            }
        });
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.iv_close) {
            if (listener != null) {
                listener.onCloseClick();
            }
        } else if (id == R.id.select_all_iv) {
            // The current flag picks the icon and the adapter action and updates the badge and
            // delete icon. Only then is it flipped, so the next tap does the opposite.
            selectAllIcon.setImageResource(allSelected
                    ? R.drawable.select_all_cancel : R.drawable.select_all_image);
            adapter.setAllSelected(allSelected);
            setSelectCountTxt(allSelected);
            setDeleteIconStatus(allSelected);
            allSelected = !allSelected;
        } else if (id == R.id.delete_select_iv) {
            if (listener != null) {
                listener.onDeleteClick();
            }
        }
    }

    private void setDeleteIconStatus(boolean enable) {
        deleteIcon.setImageResource(enable
                ? R.drawable.ashcan_icon_normal : R.drawable.ashcan_icon_disable);
        deleteIcon.setEnabled(enable);
    }

    private void setSelectAllIconSatus(boolean enable) {
        selectAllIcon.setImageResource(enable
                ? R.drawable.select_all_image : R.drawable.select_all_image_disabled);
        selectAllIcon.setEnabled(enable);
    }

    private void setSelectCountTxt(boolean hasSelect) {
        if (hasSelect) {
            int selectCount = StickerSelectionManager.getInstance().selectedStickers.size();
            // A count of 100 or more is shown as "99+": characters 0 to 2 ("99") get the big style
            // and character 2 to 3 ("+") the small one. For example, 150 selected shows "99+".
            if (selectCount >= 100) {
                SpannableString spannableString = new SpannableString("99+");
                spannableString.setSpan(new TextAppearanceSpan(getContext(), R.style.sticker_manager_big_style)
                        , 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new TextAppearanceSpan(getContext(), R.style.sticker_manager_smail_style)
                        , 2, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                selectCountText.setText(spannableString, TextView.BufferType.SPANNABLE);
            } else {
                selectCountText.setText("" + selectCount);
            }
            selectCountText.setVisibility(View.VISIBLE);
        } else {
            selectCountText.setVisibility(View.GONE);
        }
    }

    public StickerDownloadManagerView(Context context) {
        super(context);
        initView();
    }

    public StickerDownloadManagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public void setmListeren(OnActionListener listener) {
        this.listener = listener;
    }

    public void hideEmptyTip() {
        if (nullDataTipLayout.getVisibility() == View.VISIBLE) {
            nullDataTipLayout.setVisibility(View.GONE);
        }
    }

    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    public void showEmptyTip() {
        nullDataTipLayout.setVisibility(View.VISIBLE);
    }

    public void setData(List<Sticker> stickerList) {
        // A null list counts as 0 and shows the empty tip. The shared selection is cleared, delete
        // is disabled, and select-all is enabled only for a non-empty list. The adapter is then
        // told to deselect after receiving the new data.
        this.totalCount = stickerList != null ? stickerList.size() : 0;
        if (stickerList != null && stickerList.size() > 0) {
            hideEmptyTip();
        } else {
            showEmptyTip();
        }
        StickerSelectionManager.getInstance().selectedStickers.clear();
        setSelectCountTxt(false);
        allSelected = stickerList != null && stickerList.size() > 0;
        setDeleteIconStatus(false);
        setSelectAllIconSatus(allSelected);
        adapter.setData(stickerList);
        adapter.setAllSelected(false);
    }
}
