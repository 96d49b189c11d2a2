/*
 * Carries the paging numbers and package list nested inside ShopResourceResponseV3.
 */
package com.cydelor.store.extension.model.resp;

import com.cydelor.store.extension.model.info.ShopResourcePackageV2;

import java.io.Serializable;
import java.util.List;

public class ShopResourceResponseV3Data implements Serializable {

    private static final long serialVersionUID = -5493652482308734119L;
    int pageindex;
    int pagesize;
    int totalnum;
    /**
     * Null when absent; ShopResourceResponseV3.getShoplist passes it through unchanged.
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
        // super.toString() here is Object's, so the text begins with the class name and hash code,
        // then the paging values and list size.
        return super.toString() + ", pageIndex = " + pageindex
                + ", pagesize = " + pagesize + ", totalnum = " + totalnum
                + ", shoplist.size = " + (shoplist == null ? "null" : shoplist.size());
    }
}
