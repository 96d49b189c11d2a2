package com.cydelor.store.ui.presenter;

import android.content.Intent;

public class ResourcePresenter {
    public Object getView() { return null; }
    public void onActivityResult(int a, int b, Intent c) { }
    public void onDestroy() { }
    public void onResume() { }
}
