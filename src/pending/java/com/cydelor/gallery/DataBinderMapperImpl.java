/*
 * Maps inflated data-binding views to the binding classes of three layouts and names four other
 * mappers. Both getDataBinder overloads first turn a layout id into an index through LAYOUT_IDS.
 * An unknown id yields null, and a known id whose view has a null tag throws. Only the single-view
 * overload goes on to build a binding, or throws on a tag that does not match.
 */
package com.cydelor.gallery;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

import aigcresource.AigcIds;

import aigcbinding.AigcFaceBinding;
import aigcbinding.AigcRoopOutputBinding;
import aigcbinding.AigcRoopResultItemBinding;

public class DataBinderMapperImpl extends DataBinderMapper {
    // Maps layout resource ids to this module's binding indices
    private static final SparseIntArray LAYOUT_IDS = new SparseIntArray(3);

    static {
        LAYOUT_IDS.put(AigcIds.layoutAigcRoopOutput, 1);
        LAYOUT_IDS.put(AigcIds.layoutFaceAigc, 2);
        LAYOUT_IDS.put(AigcIds.layoutAigcRoopResultItem, 3);
    }

    public DataBinderMapperImpl() {
    }

    /**
     * Builds a new list and new mapper instances on each call, returned in the order added.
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
        // SparseIntArray.get returns 0 for an absent key, which is why the stored indices start at
        // 1 and 0 means the layout is not handled here.
        int localizedLayoutId = LAYOUT_IDS.get(layoutId);
        if(localizedLayoutId > 0) {
            final Object tag = view.getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch(localizedLayoutId) {
                case  1: {
                    // The tag must equal this string exactly, including the layout/ prefix and _0
                    // suffix. For example, a view tagged layout/activity_face_aigc_0 that reaches
                    // case 1 throws IllegalArgumentException instead of producing null.
                    if("layout/activity_aigc_roop_output_0".equals(tag)) {
                        return new AigcRoopOutputBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_aigc_roop_output is invalid. Received: " + tag);
                }
                case  2: {
                    if("layout/activity_face_aigc_0".equals(tag)) {
                        return new AigcFaceBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_face_aigc is invalid. Received: " + tag);
                }
                case  3: {
                    if("layout/layout_aigc_roop_result_item_0".equals(tag)) {
                        return new AigcRoopResultItemBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for layout_aigc_roop_result_item is invalid. Received: " + tag);
                }
            }
        }
        // Reached only for ids absent from LAYOUT_IDS, since each stored index 1 to 3 has a case.
        return null;
    }

    // No layout here has multiple roots; only the tag is validated
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // Runs before views[0] is read, so an empty array cannot cause an index error. For a known
        // id, the only outcome other than null is the null-tag exception.
        if(views == null || views.length == 0) {
            return null;
        }
        int localizedLayoutId = LAYOUT_IDS.get(layoutId);
        if(localizedLayoutId > 0) {
            final Object tag = views[0].getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }
}
