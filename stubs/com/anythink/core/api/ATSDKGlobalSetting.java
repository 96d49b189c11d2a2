// Stand-in for the TopOn ad SDK: ranks ads offered by the caller, best price first.
package com.anythink.core.api;

import java.util.ArrayList;
import java.util.List;

public class ATSDKGlobalSetting {
    public static Result customContentResultReviewByInfos(List<ATCustomContentInfo> infos) {
        List<ATCustomContentInfo> sorted = new ArrayList<>(infos);
        sorted.sort((a, b) -> Double.compare(b.getPrice(), a.getPrice()));
        return new Result(sorted);
    }

    public static class Result {
        private final List<ATCustomContentInfo> list;

        Result(List<ATCustomContentInfo> list) {
            this.list = list;
        }

        public List<ATCustomContentInfo> getCustomContentInfoList() {
            return list;
        }
    }
}
