package com.cydelor.store.util;

import android.content.Context;
import java.util.List;
import com.cydelor.store.extension.model.info.ShopResourcePackageV2;

public class ResourceHelper {
    public static List<ShopResourcePackageV2> getLocalPackages(Context a) { return null; }
}
