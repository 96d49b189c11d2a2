/*
 * Shows music categories as scaled, overlapping cards and keeps a second pager of music lists in
 * step with them. PageChangeListener sends the drag offset to musicListPager with scrollTo while
 * the user drags. On selection it moves that pager to the same item and rebuilds every card.
 * CategoryPagerAdapter widens the selected card and plays a selected animation on it, while the
 * other cards get an unselected animation. attachMusicListPager must run before updateCategories,
 * clearCategories or any scroll, because it creates the adapter, the listener and both animations.
 */
package com.cydelor.edit.cloudmusic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cydelor.base.bean.MusicCateBean;
import com.cydelor.base.util.ImagePathUtil;
import com.cydelor.advanceditor.editbase.view.roundedImageView.RoundedImageView;
import com.cydelor.common.utils.DensityUtils;
import com.cydelor.common.utils.ScreenUtils;
import com.cydelor.edit.DrawableRes;
import com.cydelor.edit.EditAnimRes;
import com.cydelor.edit.EditResourceIds;

import edit.binding.CloudMusicItemBinding;

import imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TopGroupViewPager extends ViewPager {

    /**
     * Links the scroll state, drag offset and selection of this pager to musicListPager and to the
     * card animations.
     */
    class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
            // At the start of a drag, records the selection so the idle state can tell whether it
            // changed. It also clears the fill-after animations on all cached cards. Cards that
            // were never instantiated have no entry in itemViews, hence the null check.
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                settledPosition = selectedPosition;
                for (int i = 0; i < categories.size(); i ++) {
                    if (itemViews.get(i) != null) {
                        itemViews.get(i).findViewById(EditResourceIds.category_content).clearAnimation();
                        itemViews.get(i).findViewById(EditResourceIds.category_icon).clearAnimation();
                    }
                }
                dragging = true;
            } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                // If the drag ended on the same card, no rebuild happens, so the selected
                // animation that was cleared at drag start has to be replayed here.
                if (settledPosition == selectedPosition) {
                    itemViews.get(selectedPosition).findViewById(EditResourceIds.category_content).startAnimation(selectedAnimation);
                }
                dragging = false;
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (dragging) {
                // Zero means the pager has not been measured yet. The size is read again on each
                // callback until it becomes nonzero, and then it is kept.
                if (cachedPageWidth == 0) {
                    cachedPageWidth = musicListPager.getWidth();
                }
                if (cachedPageMargin == 0) {
                    cachedPageMargin = musicListPager.getPageMargin();
                }

                // Sends this pager's fractional position to the list pager. For example, position
                // 2, offset 0.5, width 1000 and margin 20 give scrollTo(2550, 0).
                musicListPager.scrollTo((int)((position + positionOffset) * (cachedPageWidth + cachedPageMargin)), 0);
            }
        }

        @Override
        public void onPageSelected(int position) {
            musicListPager.setCurrentItem(position);

            selectedPosition = position;
            // Because getItemPosition returns POSITION_NONE, this destroys and re-instantiates
            // every card. That reapplies the unselected animations and recomputes the widths for
            // the new selection.
            pagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Clamps position to [-1, 1] and scales linearly from 1.0 at the centre to 0.85 at ±1. For
     * example, position 0.5 gives a scale of 0.5, so 0.15 × 0.5 + 0.85 = 0.925.
     */
    public class ScaleTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View view, float position) {
            if (position < -1) {
                position = -1;
            } else if (position > 1) {
                position = 1;
            }
            float scale = position < 0 ? (1 + position) : (1 - position);
            float newScale = (1.0F - 0.85F) * scale + 0.85F;
            view.setScaleX(newScale);
            view.setScaleY(newScale);
        }
    }

    private class CategoryPagerAdapter extends PagerAdapter {
        @NonNull
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflates without a parent. The root is added to the container by hand further down
            // and returned as the page key.
            CloudMusicItemBinding musicItemBinding = CloudMusicItemBinding.inflate(LayoutInflater.from(container.getContext()), null, false);
            MusicCateBean musicCategory = categories.get(position);

            RoundedImageView icon = musicItemBinding.icon;
            // Card 0 always shows the fixed "all" icon. Card 1 shows the "hot" icon only if its
            // name is exactly "Hot" (case-sensitive). Every other card loads its remote icon,
            // resized to the screen width, with a placeholder shown while it loads.
            if (position == 0) {
                icon.setImageResource(DrawableRes.music_category_all);
            } else if (position == 1 && "Hot".equals(categories.get(position).getDefaultGroupName())) {
                icon.setImageResource(DrawableRes.music_category_hot);
            } else {
                String iconUrl = ImagePathUtil.getResizedUrl(musicCategory.getIconUrl(), ScreenUtils.getScreenWidth());
                ImageLoader.with(getContext()).load(iconUrl).centerCrop().placeholder(DrawableRes.music_category_placeholder).into(icon);
            }

            TextView title = musicItemBinding.title;
            // The first card uses smaller text with tighter letter spacing than the others.
            if (position == 0) {
                title.setTextSize(13);
                title.setLetterSpacing(0.2f);
            } else {
                title.setTextSize(18);
                title.setLetterSpacing(0.3f);
            }
            String musicCategoryName = musicCategory.getDefaultGroupName();
            // The name is shown upper-cased. A null name is passed through unchanged.
            title.setText(musicCategoryName != null ? musicCategoryName.toUpperCase() : musicCategoryName);

            container.addView(musicItemBinding.getRoot());

            // Keyed by position. An entry is replaced when its position is instantiated again and
            // is removed only by clearCategories.
            itemViews.put(position, musicItemBinding.getRoot());

            // Cards that are not selected start in the shrunken fill-after state of the unselected
            // animation, applied to both cover and icon.
            if (selectedPosition != position) {
                musicItemBinding.cover.startAnimation(unselectedAnimation);
                musicItemBinding.icon.startAnimation(unselectedAnimation);
            }

            return musicItemBinding.getRoot();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        /**
         * Forces a full rebuild of the pages on every notifyDataSetChanged.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }

        /**
         * The selected card takes 1.3 times the pager width, while the others keep the default
         * from super. This method also starts the selected animation, so it relies on itemViews
         * already holding the view for selectedPosition.
         */
        @Override
        public float getPageWidth(int position) {
            float width = super.getPageWidth(position);
            if (selectedPosition == position) {
                width = 1.3F;

                View currentView = itemViews.get(selectedPosition);
                currentView.findViewById(EditResourceIds.category_content).startAnimation(selectedAnimation);
            }
            return width;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * categories backs the adapter. itemViews caches the root view of each instantiated card by
     * position.
     */
    private List<MusicCateBean> categories = new ArrayList<>();
    private HashMap<Integer, View> itemViews = new HashMap<>();

    private MusicListViewPager musicListPager;
    private CategoryPagerAdapter pagerAdapter;

    private AnimationSet selectedAnimation;
    private AnimationSet unselectedAnimation;

    private boolean dragging;
    /**
     * -1 until the first drag. It holds the selection at the moment the last drag started.
     */
    private int settledPosition = -1;

    /**
     * Filled lazily from musicListPager on the first drag callback after that pager has a size.
     */
    private int cachedPageWidth;
    private int cachedPageMargin;

    /**
     * Changed only by onPageSelected. It drives the widths, animations and card styling.
     */
    private int selectedPosition = 0;

    /**
     * The transformer is installed with reverse drawing order. Offscreen limit 3 keeps up to three
     * cards alive on each side. A negative 45dp margin makes neighbouring cards overlap.
     */
    public TopGroupViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        //set ScalePager animation
        setPageTransformer(true, new ScaleTransformer());
        setOffscreenPageLimit(3);
        setPageMargin(-DensityUtils.dp2px(context, 45.0F));
    }

    /**
     * fillAfter keeps each card in the end state of its animation after the animation finishes.
     */
    private void initAnimations() {
        selectedAnimation = new AnimationSet(false);
        Animation anim1 = AnimationUtils.loadAnimation(getContext(), EditAnimRes.category_selected);
        selectedAnimation.addAnimation(anim1);
        selectedAnimation.setFillAfter(true);

        unselectedAnimation = new AnimationSet(false);
        Animation anim2 = AnimationUtils.loadAnimation(getContext(), EditAnimRes.category_unselected);
        unselectedAnimation.addAnimation(anim2);
        unselectedAnimation.setFillAfter(true);
    }

    /**
     * Copies the given list into the adapter's data. With more than one category, the second one
     * (index 1) becomes the current item.
     */
    public void updateCategories(List<MusicCateBean> dataSet) {
        categories.clear();
        categories.addAll(dataSet);
        pagerAdapter.notifyDataSetChanged();

        if (categories.size() > 1) {
            setCurrentItem(1);
        }
    }

    /**
     * The listener is added before the adapter is set, and the animations are built last. All
     * later calls depend on this setup.
     */
    public void attachMusicListPager(MusicListViewPager pager) {
        musicListPager = pager;

        addOnPageChangeListener(new PageChangeListener());

        pagerAdapter = new CategoryPagerAdapter();
        setAdapter(pagerAdapter);

        initAnimations();
    }

    /**
     * Drops the view cache as well, so stale card roots are not reused after a reload.
     */
    public void clearCategories() {
        categories.clear();
        itemViews.clear();
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Does nothing on the last card.
     */
    public void selectNext() {
        int index = getCurrentItem();
        if (index < (categories.size() - 1)) {
            setCurrentItem(index + 1);
        }
    }

    /**
     * Does nothing on the first card.
     */
    public void selectPrevious() {
        int index = getCurrentItem();
        if (index > 0) {
            setCurrentItem(index - 1);
        }
    }
}
