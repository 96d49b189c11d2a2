// Stand-in for the TopOn ad SDK: an ad offered to TopOn's own ranking, by price (or, for a TopOn
// placement, its id) and the caller's object.
package com.anythink.core.api;

public class ATCustomContentInfo {
    private final Object price;
    private final Object customContentObject;

    public ATCustomContentInfo(Object price, Object customContentObject) {
        this.price = price;
        this.customContentObject = customContentObject;
    }

    public double getPrice() {
        return price instanceof Number ? ((Number) price).doubleValue() : 0;
    }

    public Object getCustomContentObject() {
        return customContentObject;
    }

    @Override
    public String toString() {
        return "ATCustomContentInfo(" + price + ", " + customContentObject + ")";
    }
}
