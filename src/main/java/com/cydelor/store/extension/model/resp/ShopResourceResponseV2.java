/*
 * Page response that adds paging numbers and a package list to BaseResponseV1's code and message.
 * toString starts with the base fields and gives the list size instead of its items.
 */
package com.cydelor.store.extension.model.resp;

import com.cydelor.store.extension.model.info.ShopResourcePackageV2;

import java.util.List;

public class ShopResourceResponseV2 extends BaseResponseV1 {

    private static final long serialVersionUID = -5973847507233749560L;
    int pageindex;
    int pagesize;
    int totalnum;
    /**
     * Stays null when absent, so callers must check it before iterating.
     */
    List<ShopResourcePackageV2> shoplist = null;

    public int getPageindex() {
        return pageindex;
    }

    public int getPagesize() {
        return pagesize;
    }

    public List<ShopResourcePackageV2> getShoplist() {
        return shoplist;
    }

    public int getTotalnum() {
        return totalnum;
    }

    @Override
    public String toString() {
        return super.toString() + ", pageIndex = " + pageindex
                + ", pagesize = " + pagesize + ", totalnum = " + totalnum
                + ", shoplist.size = " + (shoplist == null ? "null" : shoplist.size());
    }
}
