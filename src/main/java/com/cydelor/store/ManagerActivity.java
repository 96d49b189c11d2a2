/*
 * Hosts the manager screen: onCreate builds a ManagerPresenter around the support fragment manager
 * and uses its view as the whole content, and onResume reapplies window compatibility settings and
 * pins the decor view to left-to-right layout.
 */
package com.cydelor.store;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.cydelor.common.photoeditor.BaseActivity;
import com.cydelor.common.util.WindowCompatUtil;
import com.cydelor.store.ui.presenter.ManagerPresenter;

public class ManagerActivity extends BaseActivity {
    ManagerPresenter managerPresenter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        managerPresenter = new ManagerPresenter(this, getSupportFragmentManager());
        setContentView(managerPresenter.getView());
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // setLayoutDirection exists only from API 17 (JELLY_BEAN_MR1), so older devices skip this
        // block entirely; it runs on every resume, not just once.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            View rootView = getWindow().getDecorView();
            WindowCompatUtil.applyWindowCompat();
            rootView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
    }

    @Override
    public boolean isImmersiveEnabled() {
        return false;
    }

    @Override
    protected boolean isLtrForced() {
        return false;
    }

    private void initData() {

    }
}
