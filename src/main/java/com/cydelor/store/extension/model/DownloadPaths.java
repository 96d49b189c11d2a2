package com.cydelor.store.extension.model;

import android.content.Context;
import android.text.TextUtils;

import com.cydelor.advanceditor.editbase.AppConfig;
import com.cydelor.store.extension.model.resp.ShopDetailResourceResponse;
import com.cydelor.store.extension.model.resp.ShopResourceResponseV3;

import java.io.File;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The store's server client and where the store keeps what it downloads. The server is read from
 * the setting "host.cpi.service.example" (a system property), so runs and tests can point it at
 * another machine.
 */
public class DownloadPaths {
    public static final String HOST = "cpi.service.example";

    interface ShopService {
        @GET("shop/v3/detail")
        Call<ShopDetailResourceResponse> detail(@Query("id") int id, @Query("lang") String lang);

        @GET("shop/v3/list")
        Call<ShopResourceResponseV3> list(@Query("category") int category, @Query("page") int page,
                                          @Query("size") int size, @Query("lang") String lang);
    }

    private static final DownloadPaths INSTANCE = new DownloadPaths();
    private ShopService service;
    private String serviceBase;

    public static DownloadPaths getInstance() {
        return INSTANCE;
    }

    /** The server's base URL, ending with "/". */
    public static String getServerUrl() {
        String url = System.getProperty("host." + HOST, "http://" + HOST);
        return url.endsWith("/") ? url : url + "/";
    }

    private synchronized ShopService service() {
        String base = getServerUrl();
        if (service == null || !base.equals(serviceBase)) {
            service = new Retrofit.Builder().baseUrl(base)
                    .addConverterFactory(GsonConverterFactory.create()).build().create(ShopService.class);
            serviceBase = base;
        }
        return service;
    }

    public void requestPackageDetail(int packageId, Context context, Callback<ShopDetailResourceResponse> callback) {
        service().detail(packageId, Locale.getDefault().getLanguage()).enqueue(callback);
    }

    public void requestPackageList(int category, int page, Context context, Callback<ShopResourceResponseV3> callback) {
        service().list(category, page, 50, Locale.getDefault().getLanguage()).enqueue(callback);
    }

    /** The folder of downloaded store packages: one sub-folder per category. */
    public static String getResourceDir() {
        AppConfig.ensureStoragePath();
        String root = AppConfig.storagePath;
        if (root == null) {
            Context ctx = AppConfig.getInstance().appContext;
            root = ctx == null ? "resource" : new File(ctx.getFilesDir(), "resource").getAbsolutePath();
        }
        return root;
    }

    /** An absolute URL for a package or image path the server gave relative to itself. */
    public static String resolveUrl(Context context, String url) {
        if (TextUtils.isEmpty(url) || url.contains("://")) {
            return url;
        }
        return getServerUrl() + (url.startsWith("/") ? url.substring(1) : url);
    }

    public static String getDownloadUrl(Context context, String url) {
        return resolveUrl(context, url);
    }
}
