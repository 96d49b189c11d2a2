package com.cydelor.store.shop.adapter;

public class CategoryPagerAdapter {
}
