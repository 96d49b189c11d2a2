/*
 * Fetches the templates of one resource type from the store server and reports either the parsed
 * list or a failure message to a TemplateCallback. Each request builds a new Retrofit client from
 * DownloadPaths.getServerUrl, so a changed server setting takes effect on the next request.
 */
package com.cydelor.store.data;

import android.content.Context;

import com.cydelor.store.extension.model.DownloadPaths;
import com.cydelor.store.extension.model.TemplateCallback;
import com.cydelor.store.extension.model.TemplateListResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

/** The store home's templates, from the store server. */
public class TemplateRepository {
    interface TemplateService {
        @GET("common/photoeditor/resource")
        Call<TemplateListResponse> templates(@Query("resTypeId") String typeId);
    }

    private final Context context;

    public TemplateRepository(Context context) {
        // Keeps the application context rather than the caller's, so a repository that is held for
        // a long time does not hold on to a screen.
        this.context = context.getApplicationContext();
    }

    public void requestTemplates(Context ctx, String typeId, final TemplateCallback<TemplateListResponse> callback) {
        TemplateService service = new Retrofit.Builder().baseUrl(DownloadPaths.getServerUrl())
                .addConverterFactory(GsonConverterFactory.create()).build().create(TemplateService.class);
        // enqueue runs the request off the calling thread. On Android, Retrofit delivers both
        // callbacks on the main thread.
        service.templates(typeId).enqueue(new Callback<TemplateListResponse>() {
            @Override
            public void onResponse(Call<TemplateListResponse> call, Response<TemplateListResponse> response) {
                // A success code with no body, or any error code, goes to onFailure as "HTTP "
                // plus the code, such as "HTTP 404" or "HTTP 204".
                if (response.body() != null) {
                    callback.onSuccess(response.body());
                } else {
                    callback.onFailure("HTTP " + response.code());
                }
            }

            @Override
            public void onFailure(Call<TemplateListResponse> call, Throwable t) {
                // String.valueOf turns a null message into the text "null" rather than passing
                // null on.
                callback.onFailure(String.valueOf(t.getMessage()));
            }
        });
    }
}
