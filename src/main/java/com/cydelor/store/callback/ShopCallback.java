package com.cydelor.store.callback;

public interface ShopCallback {
}
