/*
 * Wraps a single ShopResourcePackageV2 in d, returned by getData and null when absent. toString
 * appends it after the base code, message and timestamp, printing "null" if it is missing.
 */
package com.cydelor.store.extension.model.resp;

import com.cydelor.store.extension.model.info.ShopResourcePackageV2;

public class ShopDetailResourceResponse  extends BaseResponseV3 {
    private static final long serialVersionUID = 4312783430809659009L;
    ShopResourcePackageV2 d = null;

    public ShopResourcePackageV2 getData() {
        return d;
    }

    @Override
    public String toString() {
        return super.toString() + ", data = " + d;
    }
}
