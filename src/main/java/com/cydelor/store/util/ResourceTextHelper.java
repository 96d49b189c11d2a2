package com.cydelor.store.util;

public class ResourceTextHelper {
    public static Object resolveText(String a) { return null; }
}
