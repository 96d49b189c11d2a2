/*
 * Maps inflated data-binding views for eighteen home-package layouts to their binding classes and
 * names four dependent mappers. A layout id first goes through LAYOUT_IDS to an index from 1 to
 * 18. The single-view getDataBinder then compares the root view's tag with the one string for that
 * index and builds the matching binding. The View[] overload handles only indices 16 and 17. In
 * both overloads an unknown id gives null, a null tag on a known id throws RuntimeException, and a
 * known index whose case sees a different tag throws IllegalArgumentException.
 */
package com.cydelor.home;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

import homebinding.HomeActivityBinding;
import homebinding.HomeActivityDetailBinding;
import homebinding.HomeItemDetailNormalBinding;
import homebinding.HomeLayoutActivityInitBinding;
import homebinding.HomeLayoutActivitySearchBinding;
import homebinding.HomePromotionActivityBinding;
import homebinding.HomePromotionListGroupBinding;
import homebinding.HomeReportCompleteBinding;
import homebinding.HomeReportPopupBinding;
import homebinding.HomeSearchHistoryBinding;
import homebinding.HomeSearchItem11Binding;
import homebinding.HomeSearchItem16x9Binding;
import homebinding.HomeSearchItem9x16Binding;
import homebinding.HomeSearchMatchingBinding;
import homebinding.HomeSplashActivityBinding;
import homebinding.HomepageContentBinding;
import homebinding.HomepageTitleBinding;
import homebinding.SearchRvItemRootBinding;

/**
 * Has no instance state; all lookup data lives in the static LAYOUT_IDS, so any two instances
 * behave the same.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    // Maps layout resource ids to this module's binding indices
    private static final SparseIntArray LAYOUT_IDS = new SparseIntArray(18);

    static {
        // Each index must be unique and must match a case below. Index 0 cannot be used, because
        // SparseIntArray.get returns 0 for an absent key, and both overloads treat 0 as not
        // handled here. The 18 passed to the constructor is only an initial capacity, so a further
        // put still works.
        LAYOUT_IDS.put(LayoutRes.layoutHomeActivityDetailVertival, 1);
        LAYOUT_IDS.put(LayoutRes.layoutHomeActivityHome, 2);
        LAYOUT_IDS.put(LayoutRes.layoutHomeActivityPromotion, 3);
        LAYOUT_IDS.put(LayoutRes.layoutHomeActivitySplash, 4);
        LAYOUT_IDS.put(LayoutRes.layoutHomeIemSearch11, 5);
        LAYOUT_IDS.put(LayoutRes.layoutHomeItemDetailNomal, 6);
        LAYOUT_IDS.put(LayoutRes.layoutHomeItemPromotionListGroup, 7);
        LAYOUT_IDS.put(LayoutRes.layoutHomeItemSearch169, 8);
        LAYOUT_IDS.put(LayoutRes.layoutHomeItemSearch916, 9);
        LAYOUT_IDS.put(LayoutRes.layoutHomeItemSearchHistory, 10);
        LAYOUT_IDS.put(LayoutRes.layoutHomeItemSearchMatching, 11);
        LAYOUT_IDS.put(LayoutRes.layoutHomeLayoutActivityInit, 12);
        LAYOUT_IDS.put(LayoutRes.layoutHomeLayoutActivitySearch, 13);
        LAYOUT_IDS.put(LayoutRes.layoutHomeLayoutDetailReportComplete, 14);
        LAYOUT_IDS.put(LayoutRes.layoutHomeLayoutDetailReportPopup, 15);
        LAYOUT_IDS.put(LayoutRes.layoutHomeLayoutHomepageContent, 16);
        LAYOUT_IDS.put(LayoutRes.layoutHomeLayoutHomepageTitle, 17);
        LAYOUT_IDS.put(LayoutRes.layoutSearchRvItemRootView, 18);
    }

    public DataBinderMapperImpl() {
    }

    /**
     * Returns a new list holding new mapper instances on each call, in the order added.
     */
    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(4);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        result.add(new com.chad.library.DataBinderMapperImpl());
        result.add(new com.cydelor.base.DataBinderMapperImpl());
        result.add(new com.cydelor.resource.DataBinderMapperImpl());
        return result;
    }
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // Trace: for LayoutRes.layoutHomeItemSearch169 the lookup gives 8, the tag must be
        // layout/home_item_search_16_9_0, and a HomeSearchItem16x9Binding comes back. For an id
        // that is not stored, the lookup gives 0 and the method returns null without reading any
        // tag.
        int localizedLayoutId = LAYOUT_IDS.get(layoutId);
        if(localizedLayoutId > 0) {
            // The tag is read only after the id is known to be one of the eighteen, so views of
            // other layouts are never rejected here for lacking a tag.
            final Object tag = view.getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch(localizedLayoutId) {
                case  1: {
                    // Matching is exact, so a view tagged for another layout, or with a trailing
                    // number other than _0, throws here rather than returning null.
                    if("layout/home_activity_detail_vertival_0".equals(tag)) {
                        return new HomeActivityDetailBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for home_activity_detail_vertival is invalid. Received: " + tag);
                }
                case  2: {
                    if("layout/home_activity_home_0".equals(tag)) {
                        return new HomeActivityBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for home_activity_home is invalid. Received: " + tag);
                }
                case  3: {
                    if("layout/home_activity_promotion_0".equals(tag)) {
                        return new HomePromotionActivityBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for home_activity_promotion is invalid. Received: " + tag);
                }
                case  4: {
                    if("layout/home_activity_splash_0".equals(tag)) {
                        return new HomeSplashActivityBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for home_activity_splash is invalid. Received: " + tag);
                }
                case  5: {
                    // The comparison is character by character against home_iem_search_1_1, the
                    // same spelling that the LayoutRes field layoutHomeIemSearch11 carries.
                    if("layout/home_iem_search_1_1_0".equals(tag)) {
                        return new HomeSearchItem11Binding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for home_iem_search_1_1 is invalid. Received: " + tag);
                }
                case  6: {
                    if("layout/home_item_detail_nomal_0".equals(tag)) {
                        return new HomeItemDetailNormalBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for home_item_detail_nomal is invalid. Received: " + tag);
                }
                case  7: {
                    if("layout/home_item_promotion_list_group_0".equals(tag)) {
                        return new HomePromotionListGroupBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for home_item_promotion_list_group is invalid. Received: " + tag);
                }
                case  8: {
                    if("layout/home_item_search_16_9_0".equals(tag)) {
                        return new HomeSearchItem16x9Binding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for home_item_search_16_9 is invalid. Received: " + tag);
                }
                case  9: {
                    if("layout/home_item_search_9_16_0".equals(tag)) {
                        return new HomeSearchItem9x16Binding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for home_item_search_9_16 is invalid. Received: " + tag);
                }
                case  10: {
                    if("layout/home_item_search_history_0".equals(tag)) {
                        return new HomeSearchHistoryBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for home_item_search_history is invalid. Received: " + tag);
                }
                case  11: {
                    if("layout/home_item_search_matching_0".equals(tag)) {
                        return new HomeSearchMatchingBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for home_item_search_matching is invalid. Received: " + tag);
                }
                case  12: {
                    if("layout/home_layout_activity_init_0".equals(tag)) {
                        return new HomeLayoutActivityInitBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for home_layout_activity_init is invalid. Received: " + tag);
                }
                case  13: {
                    if("layout/home_layout_activity_search_0".equals(tag)) {
                        return new HomeLayoutActivitySearchBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for home_layout_activity_search is invalid. Received: " + tag);
                }
                case  14: {
                    if("layout/home_layout_detail_report_complete_0".equals(tag)) {
                        return new HomeReportCompleteBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for home_layout_detail_report_complete is invalid. Received: " + tag);
                }
                case  15: {
                    if("layout/home_layout_detail_report_popup_0".equals(tag)) {
                        return new HomeReportPopupBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for home_layout_detail_report_popup is invalid. Received: " + tag);
                }
                case  16: {
                    if("layout/home_layout_homepage_content_0".equals(tag)) {
                        // Cases 16 and 17 wrap the single root in a one-element array and call the
                        // View[] constructor, the same one the multi-view overload uses, so both
                        // entry points build these two bindings the same way.
                        return new HomepageContentBinding(component, new View[]{view});
                    }
                    throw new IllegalArgumentException("The tag for home_layout_homepage_content is invalid. Received: " + tag);
                }
                case  17: {
                    if("layout/home_layout_homepage_title_0".equals(tag)) {
                        return new HomepageTitleBinding(component, new View[]{view});
                    }
                    throw new IllegalArgumentException("The tag for home_layout_homepage_title is invalid. Received: " + tag);
                }
                case  18: {
                    if("layout/search_rv_item_root_view_0".equals(tag)) {
                        return new SearchRvItemRootBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for search_rv_item_root_view is invalid. Received: " + tag);
                }
            }
        }
        // Also the result for a stored index with no case, which cannot happen while each index 1
        // to 18 has one.
        return null;
    }

    /**
     * Only the first view's tag is checked; the remaining roots go to the binding constructor
     * without any check in this method.
     */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // Runs before the lookup so that views[0] below is never read from an empty or null array.
        if(views == null || views.length == 0) {
            return null;
        }
        int localizedLayoutId = LAYOUT_IDS.get(layoutId);
        if(localizedLayoutId > 0) {
            final Object tag = views[0].getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            // Only indices 16 and 17 have a case here. Any other known index whose first view has
            // a non-null tag falls through to null, even with a correct tag. For example,
            // home_activity_home's id gives 2, which has no case, so the result is null.
            switch(localizedLayoutId) {
                case  16: {
                    if("layout/home_layout_homepage_content_0".equals(tag)) {
                        return new HomepageContentBinding(component, views);
                    }
                    throw new IllegalArgumentException("The tag for home_layout_homepage_content is invalid. Received: " + tag);
                }
                case  17: {
                    if("layout/home_layout_homepage_title_0".equals(tag)) {
                        return new HomepageTitleBinding(component, views);
                    }
                    throw new IllegalArgumentException("The tag for home_layout_homepage_title is invalid. Received: " + tag);
                }
            }
        }
        return null;
    }
}
