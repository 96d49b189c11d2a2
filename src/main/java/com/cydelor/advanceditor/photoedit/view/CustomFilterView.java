/*
 * Render view with one filter parameter slot whose path, strength and enabled flag callers set,
 * deferring updates until the render engine reports ready. The constructor registers the slot and
 * a ready callback. setFilterAndStrength writes the parameter and either applies it at once or
 * marks it pending. The callback applies any pending update before calling the caller's own
 * callback. reset clears the ready flag, so later filter changes wait again.
 */
package com.cydelor.advanceditor.photoedit.view;

import android.content.Context;
import android.text.TextUtils;

import com.cydelor.mediabridgelib.bean.Filter;
import com.cydelor.render.param.FilterParam;
import com.cydelor.render.view.EditRenderView;
import com.cydelor.render.view.RenderViewBase;

public class CustomFilterView extends EditRenderView {

    private RenderViewBase.RenderPreparedCallback mRenderCallback;
    private FilterParam mFilterParam;

    private int mFilterIndex = 0;
    private boolean mPrepared = false;
    // 标志是否有等待执行的更新操作，当渲染引擎未就绪的时候调用，就绪后应执行配置滤镜操作
    private boolean mPendingUpdate = false;

    private Filter mFilter;

    public CustomFilterView(Context context) {
        super(context);
        // The returned index is what refreshParam uses later, and getParam on it must yield a
        // FilterParam for the cast.
        mFilterIndex = addParam(107, 0);
        mFilterParam = (FilterParam) getParam(mFilterIndex);
        setRenderPreparedCallback(new RenderViewBase.RenderPreparedCallback() {
            @Override
            public void onRenderPrepared() {
                mPrepared = true;
                if (mPendingUpdate) {
                    mPendingUpdate = false;
                    applyFilterParams();
                }
                if (mRenderCallback != null) {
                    mRenderCallback.onRenderPrepared();
                }
            }
        });
    }

    private void applyFilterParams() {
        refreshParam(mFilterIndex);
        requestRender();
    }

    public boolean isPrepared() {
        return mPrepared;
    }

    @Override
    public void reset() {
        super.reset();
        mPrepared = false;
    }

    public Filter getFilter() {
        return mFilter;
    }

    public void setFilterAndStrength(Filter filter, float strength) {
        this.mFilter = filter;
        // Example: an empty stored path, or one that differs from the new filter's path, sets
        // pathChanged to true; the same path sets it to false.
        mFilterParam.pathChanged = TextUtils.isEmpty(mFilterParam.path) ||
                !mFilterParam.path.equals(mFilter.getPath());
        mFilterParam.enable = true;
        mFilterParam.path = filter.getPath();
        mFilterParam.strength = strength;

        if (mPrepared) {
            mPendingUpdate = false;
            applyFilterParams();
        } else {
            mPendingUpdate = true;
        }
    }

    public void setRenderCallback(RenderViewBase.RenderPreparedCallback callback) {
        mRenderCallback = callback;
    }

    public void setStrength(float filterStrength) {
        mFilterParam.strength = filterStrength;
        // Unlike setFilterAndStrength, this refreshes and requests a render without checking
        // whether the engine is ready.
        applyFilterParams();
    }
}
