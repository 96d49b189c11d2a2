package com.cydelor.common.ads.reward;

public interface AdController {
    public interface AdListener2 {
    }
    private static final AdController INSTANCE = new AdController();
    public static AdController getInstance() { return INSTANCE; }
}
