package com.calnonex.component.melleza;

import android.content.Context;
import android.graphics.Bitmap;

import com.calnonex.component.base.component.static_edit.IMelleZaCallback;
import com.calnonex.component.base.component.static_edit.IMelleZaConfig;
import com.calnonex.component.base.component.static_edit.IStaticCellView;
import com.calnonex.component.melleza.param.EditParamManager;
import com.calnonex.component.melleza.view.StaticModelRootView;

import java.io.File;

import kotlinx.coroutines.CoroutineScope;

/**
 * What the edit interfaces of a static template (stroke, filter, cutout, AI actions ...) take from
 * the component they are mixed into: its context and config, the layers' edit parameters and
 * views, the scope its results come back on, and the task uid of each layer's current edit.
 * A Java interface, so that its users may use both the getters and the property form.
 */
public interface MelleZaHost {
    Context getContext();

    IMelleZaConfig getConfig();

    IMelleZaConfig getMelleZaConfig();

    EditParamManager getParamManager();

    StaticModelRootView getRootView();

    CoroutineScope getUiScope();

    IMelleZaCallback getMelleZaCallback();

    IStaticCellView getCellViewViaLayerId(String layerId);

    /** The uid of the layer's current edit; a result whose uid differs is stale. */
    String getTaskUid(String layerId);

    void setTaskUid(String taskUid);

    boolean isReady();

    /**
     * Where the result of an action on a layer is cached: one file per template, layer, input
     * picture and action, so the same action on the same picture is not run twice.
     */
    default String getSavePath(String templateId, String layerId, Bitmap bitmap, String actionId) {
        Context context = getContext();
        if (context == null) return "";
        File dir = new File(context.getCacheDir(), "melleza/" + templateId);
        if (!dir.exists() && !dir.mkdirs()) return "";
        int hash = bitmap == null || bitmap.isRecycled() ? 0
                : (bitmap.getWidth() * 31 + bitmap.getHeight()) * 31 + bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return new File(dir, layerId + "_" + Integer.toHexString(hash) + "_" + actionId + ".png").getAbsolutePath();
    }

    /** Saves the layer's result picture at its save path and hands back that path ("" on failure). */
    default String saveBitmap(String templateId, String layerId, Bitmap bitmap) {
        String path = getSavePath(templateId, layerId, bitmap, "result");
        return !path.isEmpty() && bitmaputil.SizedBitmapLoader.saveBitmap(bitmap, path) ? path : "";
    }

    /** Saves the picture at path. */
    default boolean saveBitmap(Bitmap bitmap, String path) {
        return bitmaputil.SizedBitmapLoader.saveBitmap(bitmap, path);
    }
}
