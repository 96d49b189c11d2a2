/*
 * Page response whose paging numbers and package list sit in a nested ShopResourceResponseV3Data
 * d. Each getter falls back to 0 or null when d is absent, so callers need not check d first.
 */
package com.cydelor.store.extension.model.resp;

import com.cydelor.store.extension.model.info.ShopResourcePackageV2;

import java.util.List;

public class ShopResourceResponseV3 extends BaseResponseV3 {

    private static final long serialVersionUID = 9135268455858714676L;
    ShopResourceResponseV3Data d;

    public int getPageindex() {
        return d == null ? 0 : d.getPageindex();
    }

    public int getPagesize() {
        return d == null ? 0 : d.getPagesize();
    }

    public List<ShopResourcePackageV2> getShoplist() {
        return d == null ? null : d.getShoplist();
    }

    public int getTotalnum() {
        return d == null ? 0 : d.getTotalnum();
    }

    /**
     * Prints only the nested data, not the inherited code, message and timestamp.
     */
    @Override
    public String toString() {
        return d == null ? "null" : d.toString();
    }
}
