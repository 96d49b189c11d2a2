package com.cydelor.store.ui.presenter;

import android.app.Activity;

import com.cydelor.store.extension.model.info.ShopResourcePackageV2;

/** The preview of a sticker package (see ResourcePresenter). */
public class StickerPresenter extends ResourcePresenter {
    public StickerPresenter(Activity activity, ShopResourcePackageV2 resourcePackage) {
        super(activity, resourcePackage);
    }
}
