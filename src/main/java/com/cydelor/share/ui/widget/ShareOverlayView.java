/*
 * Shows share targets in a horizontal list inside an inflated overlay and starts a share when one
 * is tapped. setShareInfo must run before any items appear: it picks the MIME type, then builds
 * the adapter and a ShareTracker. onItemClick checks the network, hands the item id to that
 * tracker and logs an analytics event.
 */
package com.cydelor.share.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.Analytics;
import com.cydelor.common.util.NetworkUtil;
import com.cydelor.common.utils.DensityUtil;
import com.cydelor.share.R;
import com.cydelor.share.tracker.ShareTracker;
import com.cydelor.common.utils.ToastUtil;
import com.cydelor.share.list.adapter.ShareItemAdapter;
import com.cydelor.share.module.ShareItem;

public class ShareOverlayView extends RelativeLayout implements ShareItemAdapter.OnItemClickListener {
    private int fromActivity;
    Context context;

    public ShareItemAdapter adapter;
    public RecyclerView recyclerView = null;
    ShareTracker shareSession;

    public ShareOverlayView(Context context) {
        super(context);
        initView(context);
    }

    public ShareOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;

        WindowManager wManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.share_overlay_view, this, true);

        recyclerView = findViewById(R.id.shar_re);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        // 设置item边距
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                if (parent.getChildLayoutPosition(view) % 2 == 0) {
                    outRect.left = DensityUtil.dp2px(getContext(), 40);
                    outRect.right = DensityUtil.dp2px(getContext(), 20);
                }else {
                    outRect.left = DensityUtil.dp2px(getContext(), 20);
                    outRect.right = DensityUtil.dp2px(getContext(), 40);
                }
            }
        });

    }

    public void setReturnHandler(Handler returnHandler) {
    }


    public void reset() {
    }


    /**
     * Item被点击后的回调
     *
     * @param item the item which is clicked
     */
    @Override
    public void onItemClick(View view, ShareItem item) {
        // Without a network, a toast is shown and neither the share nor the analytics event
        // happens.
        if (!NetworkUtil.isNetworkAvailable(context)) {
            ToastUtil.show(context, R.string.common_network_error);
            return;
        }
        if (shareSession != null){
            int shareID = item.getId();
            // The overlay's context is cast to Activity here, so the view must be created with an
            // Activity context.
            shareSession.share((Activity) context,shareID);
        }
        Analytics.onEvent(getContext(), "share_item", "item", item.getEventName());
    }

    public void setFromActivity(int fromActivity) {
        this.fromActivity = fromActivity;
    }

    // type 的值是规定死的
    public void setShareInfo(String shareBmP, Uri shareVideoUri) {
        final String type;
        // Only a name ending in lowercase "mp4" counts as video, so "clip.MP4" is treated as an
        // image; the video Uri is passed on either way.
        if (shareBmP != null && shareBmP.endsWith("mp4")) {
            type = "video/*";
        } else {
            type = "image/*";
        }
        // Each call replaces the adapter and the tracker. fromActivity is copied into the tracker
        // only here, so setFromActivity must be called before this method.
        adapter = new ShareItemAdapter(context, this, type);
        recyclerView.setAdapter(adapter);
        shareSession = new ShareTracker(shareBmP, shareVideoUri, type);
        shareSession.setFromActivity(fromActivity);
    }

}
