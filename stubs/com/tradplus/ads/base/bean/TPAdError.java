// Stand-in for the TradPlus ad SDK: why a request got no ad (a(): code, b(): message).
package com.tradplus.ads.base.bean;

public class TPAdError {
    private final int code;
    private final String msg;

    public TPAdError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int a() {
        return code;
    }

    public String b() {
        return msg;
    }
}
