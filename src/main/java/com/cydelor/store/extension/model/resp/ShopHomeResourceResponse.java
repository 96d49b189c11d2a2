/*
 * Holds the home resource package list in d and exposes only that list, which stays null when
 * absent; c and m have no getters here.
 */
package com.cydelor.store.extension.model.resp;

import com.cydelor.store.extension.model.info.ShopResourcePackageV2;

import java.io.Serializable;
import java.util.List;

public class ShopHomeResourceResponse implements Serializable {

    int c;
    String m;
    List<ShopResourcePackageV2> d = null;

    public List<ShopResourcePackageV2> getShopHomeResourceList() {
        return d;
    }
}
