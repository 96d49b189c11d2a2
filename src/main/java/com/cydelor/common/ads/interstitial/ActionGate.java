package com.cydelor.common.ads.interstitial;

public class ActionGate {
    private static final ActionGate INSTANCE = new ActionGate();
    public static ActionGate getInstance() { return INSTANCE; }
}
