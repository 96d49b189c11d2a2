/*
 * Resolves data binding for the base module's single layout: a matching layout id gets its
 * generated binding, and any other id yields null.
 */
package com.cydelor.base;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import rb.FaceFusionProgressBinding;

/** Maps the base module's data-bound layouts to their bindings. */
public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // Matched by id alone, so the view must be inflated from that layout.
        if (layoutId == LayoutIds.faceFusionProgress) {
            return FaceFusionProgressBinding.bind(view);
        }
        return null;
    }
}
