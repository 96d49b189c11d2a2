package com.cydelor.store.ui.presenter;

public class ManagerPresenter {
    public Object getView() { return null; }
}
