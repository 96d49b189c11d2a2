/*
 * Banner carousel that wraps a ViewPagerFixed in a near-endless loop, with one indicator dot per
 * banner, an empty-state image and timed auto-scrolling. setList builds everything: the dots, a
 * slower scroller injected by reflection, and an adapter that maps any page position to a banner
 * by modulo and reuses detached page views keyed by their banner. Its listeners keep
 * currentPosition and the dots in step. autoScrollTask advances one page and is posted again
 * whenever the pager settles idle, so auto-scrolling runs as a chain. Dragging, touch-down, pause,
 * reset and release cancel the pending post. Page clicks go to the registered ItemClickListener
 * with the banner's index and data.
 */
package com.cydelor.store.ui.wideget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cydelor.beautyedit.stat.EventSender;
import com.cydelor.common.base.ItemClickListener;
import com.cydelor.common.ui.ViewPagerFixed;
import com.cydelor.common.utils.DensityUtil;
import com.cydelor.common.util.ImageLoader;
import com.cydelor.store.R;
import com.cydelor.store.extension.model.info.ShopHomePageBanner;
import com.cydelor.store.extension.model.info.ShopHomePageBannerV2;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * banner view pager ，可支持动态加载view
 */
public class BannerViewLayout extends LinearLayout {

    private boolean autoScroll = true;
    /**
     * Milliseconds between automatic page advances.
     */
    private long scrollDelay = 3000;
    private LinearLayout dotLayout = null;
    private ViewPagerFixed viewPager = null;

    /**
     * Raw pager position, not a banner index; it keeps growing without wrapping because the
     * adapter reports Integer.MAX_VALUE pages.
     */
    private int currentPosition = 0;
    private int itemCount = 0;
    private ImageLoader imageLoader = new ImageLoader();

    private ImageView emptyView = null;
    /**
     * Detached page views keyed by their banner, filled by destroyItem and drained by
     * instantiateItem; a new map is made on each non-empty setList.
     */
    private Map<ShopHomePageBannerV2, View> recycledViews;

    /**
     * Pre-increments currentPosition so each run moves one page forward; onPageSelected then
     * overwrites it with the position actually shown.
     */
    private final Runnable autoScrollTask = () -> setItem(++currentPosition);
    private ItemClickListener itemClickListener = null;
    private List<BannerInfo> bannerInfos;


    public BannerViewLayout(Context context) {
        super(context);
        initView();
    }

    public BannerViewLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BannerViewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    class BannerInfo {

        BannerInfo(String title, String detail, int tipType, int position) {
        }
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_shop_bannerlayout, this);
        dotLayout = findViewById(R.id.ll_dot_layout);
        viewPager = findViewById(R.id.viewpager_banner);
        emptyView = findViewById(R.id.null_data_view);
        bannerInfos = new ArrayList<>();
    }

    private void setItem(int item) {
        // Does nothing until a non-empty list has been set, because before that the pager has no
        // pages.
        if (itemCount == 0) return;
        viewPager.setCurrentItem(item, true);
    }

    /**
     * position is a banner index from 0 to itemCount-1. The dot at that index gets
     * shape_banner_dot_nor and every other dot gets shape_banner_dot_selected. With a single
     * banner there are no dots, so the loop does nothing.
     */
    private void setSelectDot(int position) {
        for (int i = 0; i < dotLayout.getChildCount(); i++) {
            ImageView img = (ImageView) dotLayout.getChildAt(i);
            if (i == position) {
                img.setImageResource(R.drawable.shape_banner_dot_nor);
            } else {
                img.setImageResource(R.drawable.shape_banner_dot_selected);
            }
        }
    }

    public void reset() {
        // Cancels the pending advance and empties bannerInfos; the adapter, dots and cached views
        // stay until the next setList.
        removeCallbacks(autoScrollTask);
        bannerInfos.clear();
    }

    /** Stops the automatic scrolling while the screen is paused. */
    public void pause() {
        removeCallbacks(autoScrollTask);
    }

    public void release() {
        removeCallbacks(autoScrollTask);
    }

    public void startAutoScroll() {
        if (!autoScroll) {
            return;
        }
        // The pending post is removed first, so the delay restarts from now instead of a second
        // advance being queued.
        removeCallbacks(autoScrollTask);
        postDelayed(autoScrollTask, scrollDelay);
    }

    public void setAutoScroll(boolean autoScroll) {
        // Only read when scrolling is started, when the pager settles and on touch-up; a task
        // already posted still runs once after turning it off.
        this.autoScroll = autoScroll;
    }

    public void setList(List<ShopHomePageBannerV2> bannerList) {
        // A null list leaves the current content untouched, while an empty list shows emptyView
        // and removes the adapter.
        if (bannerList == null) {
            return;
        }

        itemCount = bannerList.size();
        if (itemCount > 0) {
            recycledViews = new HashMap<>(itemCount);
        }
        if (itemCount == 0) {
            emptyView.setVisibility(View.VISIBLE);
            viewPager.setAdapter(null);
            return;
        } else {
            emptyView.setVisibility(View.GONE);
        }
        dotLayout.removeAllViews();
        bannerInfos.clear();
        Context context = getContext();
        int pointWidth = DensityUtil.dip2px(context, 2.5f);
        // A single banner gets no dots.
        if (itemCount != 1) {
            for (int i = 0; i < itemCount; i++) {
                ImageView img = new ImageView(context);
                img.setImageResource(R.drawable.shape_banner_dot_selected);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(pointWidth, 0, pointWidth, 0);
                dotLayout.addView(img, lp);
            }
        }
        try {
            // Replaces ViewPager's private mScroller field so page changes use SlowScroller's
            // duration; if the field cannot be found or set, the stack trace is printed and the
            // default scroller stays.
            Field mField = ViewPager.class.getDeclaredField("mScroller");
            mField.setAccessible(true);
            SlowScroller mScroller = new SlowScroller(viewPager.getContext(), new AccelerateInterpolator());
            mField.set(viewPager, mScroller);
        } catch (Exception e) {
            e.printStackTrace();
        }

        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public void destroyItem(ViewGroup container, int position, Object o) {
                View view = (View) o;
                container.removeView(view);
                // Only views tagged by instantiateItem are cached for reuse.
                if(view.getTag() instanceof ShopHomePageBannerV2){
                    ShopHomePageBannerV2 shopHomePageBanner = (ShopHomePageBannerV2) view.getTag();
                    recycledViews.put(shopHomePageBanner, view);
                }
            }

            @Override
            public int getCount() {
                // Integer.MAX_VALUE pages make the pager appear endless; instantiateItem wraps
                // each position back to a banner with modulo.
                return itemCount <= 0 ? 0 : Integer.MAX_VALUE;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Example: with 3 banners, position 7 maps to index 1.
                int index = position % bannerList.size();
                ShopHomePageBannerV2 item = bannerList.get(index);
                View itemView = null;
                // A cached view already has its stub inflated, image set and click listener
                // attached, so it is only reattached.
                if(recycledViews.containsKey(item)){
                    itemView = recycledViews.remove(item);
                    itemView.setTag(item);
                    container.addView(itemView);
                    return itemView;
                }

                itemView = LayoutInflater.from(getContext()).inflate(R.layout.item_banner_layout, container, false);
                itemView.setTag(item);
                container.addView(itemView);

                ViewStub stub = itemView.findViewById(R.id.banner_stub_layout);
                // The banner's id serves as the stub's layout resource, so each banner picks its
                // own inner layout.
                stub.setLayoutResource(item.getId());
                stub.inflate();

                int tipType = item.getTipType();
                String title = item.getTitle();
                String detailContent = item.getDescription();
                String bannerUrl = item.getBannerUrl();
                int resource = item.getResource();

                bannerInfos.add(new BannerInfo(title, detailContent, tipType, index));
                ImageView imageView = itemView.findViewById(R.id.banner_image);
                // A nonzero local drawable resource takes precedence over loading the URL.
                if (resource != 0) {
                    imageView.setImageResource(resource);
                } else {
                    imageLoader.loadImage(getContext(), bannerUrl, imageView);
                }
                itemView.setOnClickListener(v -> {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(v, index, item);
                    }
                    // Same as index being 0, so only clicks on the first banner send this event.
                    if (position % bannerList.size() == 0) {
                        EventSender.onEvent(getContext(), "shop_top_banner_0_click");
                    }
                });
                return itemView;
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                return view == o;
            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (!autoScroll) {
                    return;
                }
                // Dragging cancels the pending advance; when the pager comes to rest with more
                // than one banner, the next advance is scheduled, which keeps the auto-scroll
                // chain going after each animated page change.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    removeCallbacks(autoScrollTask);
                } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                    if (itemCount > 1) {
                        removeCallbacks(autoScrollTask);
                        postDelayed(autoScrollTask, scrollDelay);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                // Reduces the raw position to a banner index for the show event and the dots.
                position %= bannerList.size();
                if (position == 0) {
                    EventSender.onEvent(getContext(), "shop_top_banner_0_show");
                }
                setSelectDot(position);
            }
        });
        viewPager.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false below leaves the event to the pager, so swiping still works
                // while these calls only adjust the timer.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    removeCallbacks(autoScrollTask);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP && autoScroll) {
                    postDelayed(autoScrollTask, scrollDelay);
                }
                return false;
            }
        });

        // Marks the first dot and moves to raw position 0; the first banner's show event is sent
        // here once.
        setSelectDot(0);
        setItem(0);
        if (!bannerList.isEmpty()) {
            ShopHomePageBanner bannerV2 = bannerList.get(0);
            if (!TextUtils.isEmpty(null)) {
                getContext();
            }
            EventSender.onEvent(getContext(), "shop_top_banner_0_show");
        }
        // The first advance is scheduled here; later ones come from the idle state callback.
        if (autoScroll) {
            postDelayed(autoScrollTask, scrollDelay);
        }
    }

    public void setOnItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public class SlowScroller extends Scroller {
        public SlowScroller(Context content, Interpolator interpolator) {
            super(content, interpolator);
        }

        /**
         * 滚动时长取水平位移的 4/9（毫秒）
         */
        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Example: a swipe with dx = -900 pixels lasts 400 ms, and the duration passed in is
            // ignored.
            super.startScroll(startX, startY, dx, dy, Math.abs(dx * 4 / 9));
        }
    }
}
