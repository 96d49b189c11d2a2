/*
 * Hosts the shop's category screen as a vertical stack: a banner whose height is half the screen
 * width, a row of ShopCategoryButton tabs built from the static categories table, and a ViewPager
 * holding one CategoryFragment per category. While touchEnabled is true, the layout scrolls itself
 * between 0 and maxScroll (the banner height plus 5dp). In that mode dispatchTouchEvent,
 * onInterceptTouchEvent and onTouchEvent share lastTouchY, atBottom, dragging, forwardedDown and
 * swallowTouchUp to hand one gesture back and forth between this layout and the current page's
 * RecyclerView. Set listeners and target info before setFragments or setFragmentsWithCollage,
 * because those values are passed into the fragments when they are built; onMeasure then sizes the
 * pager and pushes a content height to the fragments once.
 */
package com.cydelor.store.ui.wideget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.OverScroller;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.cydelor.common.base.ItemClickListener;
import com.cydelor.common.listener.StoryDiversionListener;
import analytics.Analytics;
import com.cydelor.common.util.DisplayUtil;
import com.cydelor.common.util.ScreenUtil;
import com.cydelor.common.utils.DensityUtil;
import com.cydelor.store.R;
import com.cydelor.store.extension.model.info.ShopHomePageBanner;
import com.cydelor.store.extension.model.info.ShopResourcePackageV2;
import com.cydelor.store.shop.adapter.CategoryPagerAdapter;
import com.cydelor.store.shop.fragment.CategoryFragment;
import com.cydelor.store.shop.fragment.CollageCategoryFragment;
import com.cydelor.store.util.ResourceHelper;

import java.util.ArrayList;
import java.util.List;

public class ShopCategoryLayout extends LinearLayout {

    /**
     * Index into categories that initialises currentIndex of each new instance; setDefaultIndex
     * changes it only for layouts created afterwards.
     */
    public static int defaultIndex = 0;

    public static class CategoryInfo {
        public int id;
        public int nameRes;
        public int emptyTipRes;
        public String  tag;

        public CategoryInfo(int id, int nameRes, int emptyTipRes, String tag) {
            this.id = id;
            this.nameRes = nameRes;
            this.emptyTipRes = emptyTipRes;
            this.tag = tag;
        }
    }

    /**
     * Table driving the tabs, pages and analytics tags: array position is the pager index and id
     * is the category number callers pass, e.g. id 7 maps to index 2.
     */
    private static CategoryInfo[] categories = {
            new CategoryInfo(0, R.string.str_hot_features, R.string.text_resources_shop_no_res_loaded_filter, "hot"),
            new CategoryInfo(4, R.string.text_resources_list_tab_filter, R.string.text_resources_shop_no_res_loaded_filter, "filter"),
            new CategoryInfo(7, R.string.text_resources_list_tab_sticker, R.string.text_resources_shop_no_res_loaded_sticker, "sticker"),
            new CategoryInfo(16, R.string.makeup_name, R.string.text_resources_shop_no_res_loaded_makeup , "poster"),
    };

    /**
     * Tab clicks reach only onCategoryClick; page changes, whether from swipes or setCurrentItem,
     * reach onCategoryChanged with the category id.
     */
    public interface CategorySelectListener {

        void onCategoryChanged(int categoryId);

        void onCategoryClick(CategoryInfo category, int pos);
    }

    public interface ResourceRequestListener {

        void onRequestResource(int category, int subCategory);
    }

    private int currentIndex = defaultIndex;

    private View bannerContainer = null;
    private BannerViewLayout bannerView = null;
    private LinearLayout categoryContainer = null;
    private NoScrollViewPager viewPager = null;

    private List<Fragment> fragments = null;
    private FragmentManager fragmentManager = null;
    private CategoryPagerAdapter adapter = null;

    private boolean touchEnabled = true;

    /**
     * -9999 marks an unset target; setTargetResourceInfo compares against the same value, and the
     * fragment builders pass targetId into each fragment.
     */
    private int targetSubId = -9999;
    private int targetId = -9999;
    private boolean bannerHidden = false;
    private boolean pendingReset = false;

    private CategorySelectListener categoryListener = null;
    private ResourceRequestListener requestListener;


    /**
     * Set once the content height has been pushed to the fragments, so dispatchPendingIndex runs
     * its loop at most once per layout.
     */
    private boolean fragmentsLoaded = false;
    /**
     * Holds a height in pixels computed in onMeasure, not a page index; -1 means onMeasure has not
     * run yet.
     */
    private int pendingIndex = -1;

    /**
     * Y of the previous touch event, shared by the three touch handlers to compute per-event
     * movement.
     */
    private float lastTouchY = -1;
    /**
     * Set after dispatchTouchEvent restarts a gesture as CANCEL plus DOWN, so that restart happens
     * once until onTouchEvent clears the flag.
     */
    private boolean forwardedDown = false;
    /**
     * When set, a following UP or CANCEL that moved no more than touchSlop from the last recorded
     * Y is consumed here, so children that saw a synthetic DOWN do not take it as a tap.
     */
    private boolean swallowTouchUp = false;
    /**
     * True when scrollY equals maxScroll, i.e. the banner is fully scrolled away; recomputed on
     * every scrollTo.
     */
    private boolean atBottom = false;
    private boolean dragging = false;
    private int maxScroll = 0;
    private ViewGroup innerScrollView = null;

    private OverScroller scroller = null;
    private VelocityTracker velocityTracker = null;
    private int touchSlop = 0;
    private int maxFlingVelocity = 0;
    private int minFlingVelocity = 0;

    public ShopCategoryLayout(@NonNull Context context) {
        super(context);
        initView();
    }

    public ShopCategoryLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShopCategoryLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public void setOnBannerLayoutListener(BannerLayoutListener listener) {
        bannerListener = listener;
    }

    public interface BannerLayoutListener {
        void onVisibilityChanged(boolean visible);
    }

    BannerLayoutListener bannerListener = null;

    // 257: finger moving down, 258: finger moving up or still
    private int directionOf(float touchY) {
        return touchY > 0 ? 257 : 258;
    }

    /**
     * Expects fragments to have been set; when the current page is not a CategoryFragment,
     * innerScrollView keeps its previous value.
     */
    private void updateInnerScrollView() {
        Fragment fragment = fragments.get(viewPager.getCurrentItem());
        if (fragment instanceof CategoryFragment) {
            CategoryFragment categoryFragment = ((CategoryFragment) fragment);
            innerScrollView = categoryFragment.getScrollContentView();
        }
    }

    /**
     * Linear search returning the first table position whose id matches, or -1.
     */
    private int indexOfCategory(int category) {
        for (int i = 0; i < categories.length; i++) {
            if (categories[i].id == category)
                return i;
        }

        return -1;
    }

    private void initView() {
        setOrientation(VERTICAL);

        Context context = getContext();
        LayoutInflater.from(context).inflate(R.layout.layout_shopcategorylayout, this, true);

        bannerContainer = findViewById(R.id.ll_bannerlayout);
        bannerView = findViewById(R.id.bannerviewLayout);

        ViewGroup.LayoutParams layoutParams = bannerView.getLayoutParams();
        // Banner height is half the screen width, and maxScroll adds a 5dp gap: if 5dp converts to
        // 15px, a 1080px-wide screen gives 540 + 15 = 555px of scroll.
        layoutParams.height = ScreenUtil.getScreenWidth() / 2;
        bannerView.setLayoutParams(layoutParams);
        maxScroll = layoutParams.height + DisplayUtil.dp2px(context, 5);

        categoryContainer = findViewById(R.id.ll_category);
        int index = 0;
        LinearLayout.LayoutParams categoryLayoutParams;
        // Every button shares this one LayoutParams instance, with weight 1, 5dp side margins and
        // 10dp top and bottom margins.
        categoryLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        categoryLayoutParams.weight = 1;
        int minwidth = DensityUtil.dip2px(getContext(), 80);
        int vMargin = DensityUtil.dip2px(getContext(), 10);
        int hMargin = DensityUtil.dip2px(getContext(), 5);
        categoryLayoutParams.setMargins(hMargin, vMargin, hMargin, vMargin);
        for (; index < categories.length; index++) {
            final ShopCategoryButton button = new ShopCategoryButton(context);
            button.setMinimumWidth(minwidth);
            categoryContainer.addView(button, categoryLayoutParams);
            button.setText(categories[index].nameRes);
            // Copied into a final local so the lambda captures this button's position rather than
            // the loop counter.
            final int i = index;
            // A tab click hides the dot and reports the click but does not move the pager;
            // changing the page is left to the CategorySelectListener.
            button.setOnClickListener(view -> {
                button.clearNewTag();
                button.updateRedDot(false);
                selectCategory(i);
            });
            // Only the button at currentIndex, which is defaultIndex at construction, starts
            // selected.
            button.setSelected(index == currentIndex);
        }

        viewPager = findViewById(R.id.viewpager);
        viewPager.setNoScroll(false);
        // The offscreen limit equals the category count, so each page stays alive once it is
        // created.
        viewPager.setOffscreenPageLimit(categories.length);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateButtonSelection(categoryContainer, position);

                if (categoryListener != null) {
                    categoryListener.onCategoryChanged(categories[position].id);
                }

                ShopCategoryButton categoryButton = (ShopCategoryButton) categoryContainer.getChildAt(position);
                if (categoryButton != null) {
                    categoryButton.clearNewTag();
                    categoryButton.updateRedDot(false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        initScroller();
    }

    /**
     * The tracker obtained here is recycled on UP or CANCEL and obtained again lazily by
     * ensureVelocityTracker.
     */
    private void initScroller() {
        Context context = getContext();
        scroller = new OverScroller(context);
        velocityTracker = VelocityTracker.obtain();

        final ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    /**
     * Does nothing before fragments exist; otherwise it looks up category id 9 and, if that
     * position lies within the fragment list, casts it to CollageCategoryFragment and passes the
     * count on.
     */
    public void setCollageCellCount(int count) {
        if (fragments == null)
            return;

        int collageIndex = indexOfCategory(9);
        if (collageIndex >= 0 && collageIndex < fragments.size()) {
            ((CollageCategoryFragment) fragments.get(collageIndex)).setCellCount(count);
        }
    }

    private void ensureVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
    }

    /**
     * Reports the click with the table entry and its position, then logs a store_group_click event
     * carrying the category's tag.
     */
    private void selectCategory(int index) {
        if (isClickBlocked()) {
            return;
        }

        if (categoryListener != null) {
            categoryListener.onCategoryClick(categories[index], index);
        }

        Analytics.onEvent(getContext(), "store_group_click", "group", categories[index].tag);
    }

    private boolean isClickBlocked() {
        return false;
    }

    /**
     * Scans the whole table without stopping, so with duplicate ids the last match wins; an
     * unknown id leaves defaultIndex unchanged.
     */
    public static void setDefaultIndex(int id) {
        for (int i = 0; i < categories.length; i++) {
            if (categories[i].id == id)
                defaultIndex = i;
        }
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Selects exactly one child by position; an index beyond the child count leaves all children
     * deselected.
     */
    private void updateButtonSelection(LinearLayout parent, int index) {
        if (parent == null)
            return;

        for (int i = 0; i < parent.getChildCount(); i++) {
            parent.getChildAt(i).setSelected(i == index);
        }
    }

    /**
     * Pushes the height from onMeasure to each fragment, but only once both that height and a
     * non-empty fragment list exist. It is called from onMeasure and from loadFragmentResources,
     * so whichever comes last triggers it, and fragmentsLoaded stops any repeat.
     */
    private void dispatchPendingIndex() {
        if (pendingIndex == -1)
            return;

        if (fragments == null)
            return;

        if (fragments.size() == 0)
            return;

        if (fragmentsLoaded)
            return;

        fragmentsLoaded = true;

        for (int i = 0; i < fragments.size(); i++) {
            // Each page is cast to CategoryFragment, which both builders satisfy because
            // CollageCategoryFragment is assigned to a CategoryFragment variable.
            CategoryFragment fragment = (CategoryFragment) fragments.get(i);
            fragment.setContentHeight(pendingIndex);

        }
    }

    /**
     * Treats the list as at its top when the first attached child's top, minus its top decoration,
     * is exactly 0; with no child or no layout manager it reports true.
     */
    private boolean isAtTop(RecyclerView recyclerView) {
        View childAt = recyclerView.getChildAt(0);
        if (null != childAt && null != recyclerView.getLayoutManager()) {
            int topViewTop = childAt.getTop() - recyclerView.getLayoutManager().getTopDecorationHeight(childAt);
            return topViewTop - 0 == 0;
        }

        return true;
    }

    /**
     * Builds one CategoryFragment per category with the current targetId and requestListener, so
     * both must be set first. Only index 0 receives the locally stored packages here; other pages
     * are filled through loadCategoryResources.
     */
    public void setFragments(FragmentManager fm, int userId) {
        fragments = new ArrayList<Fragment>();
        for (int i = 0; i < categories.length; i++) {
            CategoryFragment fragment = new CategoryFragment(categories[i], userId, targetId);
            fragment.setRequestResourceListener(requestListener);
            fragments.add(fragment);
        }

        fragmentManager = fm;
        adapter = new CategoryPagerAdapter(fragmentManager, fragments);
        viewPager.setAdapter(adapter);
        List<ShopResourcePackageV2> list = ResourceHelper.getLocalPackages(getContext());
        loadFragmentResources(0, list, false);
    }

    public void setFragmentsWithCollage(FragmentManager fm, int userId) {
        fragments = new ArrayList<Fragment>();
        for (int i = 0; i < categories.length; i++) {
            CategoryFragment fragment = null;
            // The collage fragment is used for category 9 only when setScrollLocked(true) has
            // already set bannerHidden; this builder loads no local packages.
            if (categories[i].id == 9 && bannerHidden) {
                fragment = new CollageCategoryFragment(categories[i], userId, targetId, targetSubId);
            }else {
                fragment = new CategoryFragment(categories[i], userId, targetId);
            }

            fragment.setRequestResourceListener(requestListener);
            fragments.add(fragment);
        }

        fragmentManager = fm;
        adapter = new CategoryPagerAdapter(fragmentManager, fragments);
        viewPager.setAdapter(adapter);
    }

    /**
     * Passing true does nothing. Passing false removes the banner container and turns off this
     * layout's own scrolling, after which the touch overrides go straight to the superclass and
     * onMeasure gives the fragments the full pager height.
     */
    public void hideBanner(boolean visiable) {
        if (visiable)
            return;

        removeView(bannerContainer);

        touchEnabled = false;
    }

    public void refreshBanner() {
        if (bannerView != null) {
            bannerView.reset();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ViewGroup.LayoutParams layoutParams = viewPager.getLayoutParams();
        // The pager takes all height left under the tab row: a 2000px measure with a 150px tab row
        // gives 1850px. With scrolling enabled, the fragments then get 1850 - maxScroll.
        layoutParams.height = getMeasuredHeight() - categoryContainer.getMeasuredHeight();
        viewPager.setLayoutParams(layoutParams);
        pendingIndex = touchEnabled ? (layoutParams.height - maxScroll) : layoutParams.height;
        dispatchPendingIndex();
    }


    public void setRequestResourceListener(ResourceRequestListener listener) {
        requestListener = listener;
    }

    /**
     * An unknown id keeps currentIndex unchanged; the pager jumps without animation.
     */
    public void setCurrentItem(int category) {
        for (int i = 0; i < categories.length; i++) {
            if (categories[i].id == category) {
                currentIndex = i;
                break;
            }
        }

        int categoryId = categories[currentIndex].id;

        viewPager.setCurrentItem(currentIndex, false);
    }

    public void setOnItemClickListener(CategorySelectListener listener) {
        categoryListener = listener;
    }

    public void setOnStoryDiversionListener(StoryDiversionListener listener) {
    }

    /**
     * Stores the target for fragments built later. When both the id and category are set,
     * scrollBy(0, 0) re-runs the clamped scrollTo to refresh atBottom, and the banner listener is
     * then told the banner is hidden.
     */
    public void setTargetResourceInfo(int targetId, int targetCategory, int targetSubCategory) {
        this.targetId = targetId;
        targetSubId = targetSubCategory;
        if (-9999 != targetId && -9999 != targetCategory) {
            scrollBy(0, 0);
            invalidate();
            if (bannerListener != null) {
                bannerListener.onVisibilityChanged(false);
            }
        }
    }

    /**
     * Ignored before the tab row exists or for an unknown id; the key and value are stored on the
     * button before updateRedDot so the change can be persisted.
     */
    public void setEableNewTag(int category, boolean value, String dotIdentyKey, String newTagVal) {
        if (categoryContainer == null)
            return;
        int idx = -1;
        for (int i = 0; i < categories.length; i++) {
            if (categories[i].id == category) {
                idx = i;
                break;
            }
        }

        if (idx >= 0 && idx < categoryContainer.getChildCount()) {
            ShopCategoryButton child = (ShopCategoryButton) categoryContainer.getChildAt(idx);
            child.setNewTagSp(dotIdentyKey, newTagVal);
            child.updateRedDot(value);
        }
    }

    public void setBannerList(List<ShopHomePageBanner> bannerList) {
    }

    /**
     * A null list is ignored, and an unknown category maps to -1, which loadFragmentResources also
     * ignores.
     */
    public void loadCategoryResources(List<ShopResourcePackageV2> packageList, int category, boolean setDefault) {
        if (null == packageList) {
            return;
        }
        int index = -1;
        for (int i = 0; i < categories.length; i++) {
            if (categories[i].id == category) {
                index = i;
                break;
            }
        }
        loadFragmentResources(index, packageList, setDefault);
    }

    private void loadFragmentResources(int index, List<ShopResourcePackageV2> list, boolean setDefault) {
        if (fragments == null) {
            return;
        }

        if (0 <= index && index < fragments.size()) {
            CategoryFragment fragment = (CategoryFragment) fragments.get(index);
            // After handing over the list, tries the one-time height dispatch in case onMeasure
            // ran before the fragments existed.
            fragment.setPackageList(list);
            dispatchPendingIndex();
        }
    }

    /**
     * Besides hiding the banner and tabs and stopping pager swipes, this sets bannerHidden, which
     * setFragmentsWithCollage reads, so call it first when a collage page is wanted.
     */
    public void setScrollLocked(boolean lock) {
        bannerHidden = lock;
        if (null != bannerView) {
            bannerView.setVisibility(lock ? GONE : VISIBLE);
        }
        categoryContainer.setVisibility(lock ? GONE : VISIBLE);
        viewPager.setNoScroll(lock);
    }

    /**
     * Flings vertically only, bounded to 0..maxScroll; the motion is then applied frame by frame
     * through computeScroll.
     */
    public void fling(int velocityY) {
        scroller.fling(0, getScrollY(), 0, velocityY, 0, 0, 0, maxScroll);
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(0, scroller.getCurrY());
            invalidate();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Receives events after onInterceptTouchEvent claims a gesture, or when no child consumed
        // the DOWN.
        if (touchEnabled) {
            ensureVelocityTracker();
            velocityTracker.addMovement(event);
            final int action = event.getAction();
            final float touchY = event.getY();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    if (!scroller.isFinished()) {
                        // A new touch stops any fling in progress.
                        scroller.abortAnimation();
                    }
                    lastTouchY = touchY;
                    // Returning true for DOWN keeps the rest of the gesture coming to this view.
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float diff = touchY - lastTouchY;
                    if (!dragging && Math.abs(diff) > touchSlop) {
                        dragging = true;
                    }
                    if (dragging) {
                        // Finger movement is inverted into scroll: moving down 30px scrolls 30px
                        // back toward the banner, and scrollTo clamps the result.
                        scrollBy(0, (int) -diff);
                        // Once the banner is fully hidden and the finger moves up or stays still,
                        // the same event is re-dispatched as a DOWN so the children begin a fresh
                        // gesture and the list scrolls instead; swallowTouchUp keeps the matching
                        // release from reaching them as a tap.
                        if (atBottom && directionOf(diff) == 258) {
                            event.setAction(MotionEvent.ACTION_DOWN);
                            dispatchTouchEvent(event);
                            forwardedDown = false;
                            swallowTouchUp = true;
                        } else {
                            swallowTouchUp = false;
                        }
                    }

                    lastTouchY = touchY;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    recycleVelocityTracker();
                    if (!scroller.isFinished()) {
                        scroller.abortAnimation();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    dragging = false;
                    // Velocity is in px per second, capped at the system maximum; it is negated
                    // because a finger moving up (negative velocity) must increase scrollY.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int velocityY = (int) velocityTracker.getYVelocity();
                    if (Math.abs(velocityY) > minFlingVelocity) {
                        fling(-velocityY);
                    }
                    recycleVelocityTracker();
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (touchEnabled) {
            final int actionMasked = ev.getAction();
            final float touchY = ev.getY();
            switch (actionMasked) {
                case MotionEvent.ACTION_DOWN:
                    lastTouchY = touchY;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float diffY = touchY - lastTouchY;
                    updateInnerScrollView();
                    if (Math.abs(diffY) > touchSlop) {
                        dragging = true;
                        if (innerScrollView instanceof RecyclerView) {
                            RecyclerView recyclerView = (RecyclerView) innerScrollView;
                            if (recyclerView.getLayoutManager() == null) {
                                throw new IllegalStateException("RecyclerView does not have LayoutManager instance.");
                            }
                            if (!atBottom || (isAtTop(recyclerView) && atBottom && directionOf(diffY) == 257)) {
                                ensureVelocityTracker();
                                // The intercepting MOVE is fed to the tracker so the fling
                                // velocity includes it.
                                velocityTracker.addMovement(ev);
                                lastTouchY = touchY;
                                return true;
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    recycleVelocityTracker();
                    break;
            }
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (touchEnabled) {
            final int action = ev.getAction();
            final float touchY = ev.getY();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    lastTouchY = touchY;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float diffY = touchY - lastTouchY;
                    updateInnerScrollView();
                    if (innerScrollView != null && innerScrollView instanceof RecyclerView) {
                        RecyclerView recyclerView = (RecyclerView) innerScrollView;
                        if (recyclerView.getLayoutManager() == null) {
                            throw new IllegalStateException("RecyclerView does not have LayoutManager instance.");
                        }
                        boolean isAtTop = isAtTop(recyclerView);
                        // With the list at its top, the banner hidden and the finger moving down,
                        // the gesture is restarted once. The children get a CANCEL and then a copy
                        // marked DOWN, after which onInterceptTouchEvent can take the next MOVE
                        // and pull the banner back.
                        if (!forwardedDown && isAtTop && atBottom && directionOf(diffY) == 257) {
                            forwardedDown = true;
                            ev.setAction(MotionEvent.ACTION_CANCEL);
                            // The copy is taken after the action is set to CANCEL, so it is
                            // changed to DOWN separately and recycled after dispatch.
                            final MotionEvent obtain = MotionEvent.obtain(ev);
                            dispatchTouchEvent(ev);
                            obtain.setAction(MotionEvent.ACTION_DOWN);
                            swallowTouchUp = true;
                            boolean handled = dispatchTouchEvent(obtain);
                            obtain.recycle();
                            return handled;
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    diffY = touchY - lastTouchY;
                    // A release within touchSlop of the last recorded Y after a synthetic DOWN is
                    // consumed, so no click reaches the children.
                    if (swallowTouchUp && Math.abs(diffY) <= touchSlop) {
                        swallowTouchUp = false;
                        return true;
                    } else {
                        swallowTouchUp = false;
                    }
                    break;
            }

        }
        return super.dispatchTouchEvent(ev);
    }


    @Override
    public void scrollTo(int x, int y) {
        if (y < 0) {
            y = 0;
        }
        if (y > maxScroll) {
            y = maxScroll;
        }
        if (y != getScrollY()) {
            super.scrollTo(x, y);
        }

        atBottom = getScrollY() == maxScroll;

        if (bannerListener != null) {
            bannerListener.onVisibilityChanged(!atBottom);
        }
    }

    public void setBannerLayoutOnItemClickListener(ItemClickListener itemClickListener) {
        if (bannerView != null) {
            bannerView.setOnItemClickListener(itemClickListener);
        }
    }

    /**
     * Returns null for an id that is not in the table.
     */
    public String getCategoryName(int category) {
        for (int i = 0; i < categories.length; i++) {
            if (categories[i].id == category) {
                return getContext().getResources().getString(categories[i].nameRes);
            }
        }
        return null;
    }

    /**
     * The fragment is looked up by category id but refreshed with its table position.
     */
    public void refreshFragment(int category) {
        int index = indexOfCategory(category);
        if (index != -1 && null != fragments && null != fragments.get(index)) {
            ((CategoryFragment) fragments.get(index)).refresh(index);
        }
    }
}
