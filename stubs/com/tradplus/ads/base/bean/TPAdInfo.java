// Stand-in for the TradPlus ad SDK: the served ad's ecpm (f, as text) and source name (d).
package com.tradplus.ads.base.bean;

public class TPAdInfo {
    public String f = "0";
    public String d = "TradPlus";
}
