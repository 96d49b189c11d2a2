package com.cydelor.common.init;

import android.content.Context;

import com.cydelor.common.config.CommonConfig;
import com.cydelor.common.util.CommonUtil2;

/** Sets up the common module when the legacy application starts. */
public class CommonInitializer {
    public static void init(Context context) {
        CommonConfig.init(context);
        CommonUtil2.init(context);
    }
}
