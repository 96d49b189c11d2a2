package com.cydelor.advanceditor.shop.async;

public class AsyncTask {
    public static Object Status;
}
