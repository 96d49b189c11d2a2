// Stand-in for the TradPlus ad SDK: the network ad behind a splash.
package com.tradplus.ads.base.bean;

public class TPBaseAd {
}
