package com.cydelor.fxeditor;

import com.cydelor.advanceditor.editbase.base.ConfirmCallback;
import com.cydelor.common.resource.ResourceDownloadEvent;
import com.cydelor.advanceditor.editbase.base.ResourceInfo;
import com.cydelor.advanceditor.editbase.base.ResourceShopListener;
import com.cydelor.common.download.ShopDownloadListener;
import com.cydelor.store.extension.model.info.ShopResourcePackageV2;

public class ResourceInfoParser {
    public static ResourceInfo parse(ResourceDownloadEvent a) { return null; }
    public static ShopDownloadListener createDownloadListener(EditorActivity a, ShopResourcePackageV2 b, ResourceShopListener c) { return null; }
    public static ShopResourcePackageV2 toShopResource(ResourceInfo a) { return null; }
    public static void toUnlockCallback(ConfirmCallback a) { }
}
