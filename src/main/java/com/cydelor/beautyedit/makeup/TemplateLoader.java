/*
 * Lists the makeup templates and runs shop downloads. loadTemplates gives the asset folders under
 * "makeup" first, then the entries under ResourcePathResolver.rootPath in sorted order, keeping
 * only those whose config.json can be read. download hands a ShopTemplate's resource package to
 * ResourceDownloader and reposts every callback to the main looper. The downloading set holds
 * package URLs, shared with isDownloading and removeDownloading.
 */
package com.cydelor.beautyedit.makeup;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cydelor.advanceditor.editbase.resource.shop.path.ResourcePathResolver;
import com.cydelor.advanceditor.editbase.util.FileDownloader;
import com.cydelor.base.util.FileUtil;
import com.cydelor.common.download.ShopDownloadListener;
import com.cydelor.store.extension.model.ResourceDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The makeup templates: the built-in ones ("makeup/" in the assets), then the downloaded ones. */
public class TemplateLoader {
    private static final String ASSET_DIR = "makeup";
    private final Context context;
    private final Set<String> downloading = new HashSet<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public TemplateLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    public List<MakeupTemplate2> loadTemplates(Context ctx) {
        List<MakeupTemplate2> result = new ArrayList<>();
        // If listing the assets throws, the list holds only the downloaded templates.
        try {
            for (String name : FileUtil.listAssetFolders(context, ASSET_DIR)) {
                result.add(new MakeupTemplate2(context, ASSET_DIR + "/" + name));
            }
        } catch (Exception ignored) {
        }
        // list() gives null when the folder does not exist; the path is joined without a
        // separator, so rootPath must end with one.
        String[] local = new File(ResourcePathResolver.rootPath).list();
        if (local != null) {
            // File.list has no set order; sorting keeps the list stable between loads.
            Arrays.sort(local);
            for (String name : local) {
                MakeupTemplate2 t = new MakeupTemplate2(context, ResourcePathResolver.rootPath + name);
                // Asset templates are added unchecked; only downloaded folders must have a
                // readable config.json.
                if (t.isAvailable()) {
                    result.add(t);
                }
            }
        }
        return result;
    }

    /** Downloads a shop template; the callback hears on the UI thread. */
    public void download(MakeListItemView itemView, MakeupTemplate2 template, final FileDownloader.DownloadCallback callback) {
        if (!(template instanceof ShopTemplate) || ((ShopTemplate) template).getResourcePackage() == null) {
            // Called at once on the caller's thread, not posted like the download callbacks.
            callback.onFailure("not a shop template");
            return;
        }
        final ShopTemplate shop = (ShopTemplate) template;
        // The URL is marked before the download starts, so isDownloading is true at once.
        downloading.add(shop.getPackageUrl());
        new ResourceDownloader(context).download(shop.getResourcePackage(), false, new ShopDownloadListener() {
            @Override
            public void onProgress(int progress) {
                // Posting lets the row view and callback run on the UI thread, whatever thread the
                // downloader reports from.
                main.post(() -> {
                    itemView.setDownloadProgress(progress);
                    callback.onProgress(progress);
                });
            }

            @Override
            public void onSuccess(String localPath) {
                // The URL stays in the set after success until removeDownloading is called.
                main.post(callback::onSuccess);
            }

            @Override
            public void onFailure(String error) {
                main.post(() -> {
                    // On failure the URL is dropped, on the main thread, before the callback
                    // hears.
                    downloading.remove(shop.getPackageUrl());
                    callback.onFailure(error);
                });
            }
        });
    }

    public boolean isDownloading(String url) {
        return downloading.contains(url);
    }

    public void removeDownloading(String url) {
        downloading.remove(url);
    }
}
