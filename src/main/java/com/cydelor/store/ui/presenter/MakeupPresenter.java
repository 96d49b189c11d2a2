package com.cydelor.store.ui.presenter;

public class MakeupPresenter {
}
