package com.cydelor.beautyedit.statistics;

public class CategoryUtil {
    public static Object getCategoryName(int a) { return null; }
}
