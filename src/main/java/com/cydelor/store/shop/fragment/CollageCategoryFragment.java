package com.cydelor.store.shop.fragment;

public class CollageCategoryFragment {
}
