package com.calnonex.component.melleza;

import android.content.Context;
import android.graphics.Bitmap;

import com.calnonex.component.base.component.static_edit.IMelleZaCallback;
import com.calnonex.component.base.component.static_edit.IMelleZaConfig;
import com.calnonex.component.base.component.static_edit.IStaticCellView;
import com.calnonex.component.melleza.param.EditParamManager;
import com.calnonex.component.melleza.view.StaticModelRootView;
import com.cydelor.facesegment.FaceSegmentView;

import java.io.File;

import kotlinx.coroutines.CoroutineScope;

/**
 * What the edit interfaces of a static template (stroke, filter, cutout, AI actions ...) take from
 * the component they are mixed into: its context and config, the layers' edit parameters and
 * views, the scope its results come back on, and the task uid of each layer's current edit.
 * A Java interface, so that its users may use both the getters and the property form.
 */
public interface MelleZaHost extends BmpEditHost {
    Context getContext();

    IMelleZaConfig getConfig();

    IMelleZaConfig getMelleZaConfig();

    EditParamManager getParamManager();

    default EditParamManager getEditParams() {
        return getParamManager();
    }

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

    /** Saves the picture at path and hands back the path ("" on failure). */
    default String saveBitmap(Bitmap bitmap, String path) {
        return saveBitmapToLocal(bitmap, path);
    }

    /** The picture saved at path, or "" when it could not be written. */
    default String saveBitmapToLocal(Bitmap bitmap, String path) {
        return bitmaputil.SizedBitmapLoader.saveBitmap(bitmap, path) ? path : "";
    }

    /**
     * The folder (ending in "/") the template's edit results are kept in, or null without a
     * context.
     */
    default String getWorkDir() {
        Context context = getContext();
        if (context == null) return null;
        IMelleZaConfig config = getMelleZaConfig();
        String templateId = config == null || config.getTemplateId() == null ? "" : config.getTemplateId();
        File dir = new File(context.getCacheDir(), "melleza/" + templateId);
        if (!dir.exists() && !dir.mkdirs()) return null;
        return dir.getAbsolutePath() + "/";
    }

    default boolean isFromMyStory() {
        IMelleZaConfig config = getMelleZaConfig();
        return config != null && config.isFromMyStory();
    }

    /** Saves a subject's mask among the work files and hands back its path ("" on failure). */
    default String saveMaskBitmap(Bitmap mask) {
        String dir = getWorkDir();
        if (dir == null || mask == null) return "";
        return saveBitmapToLocal(mask, dir + "mask_" + System.currentTimeMillis() + ".png");
    }

    default String saveStResultBitmap(String path, Bitmap bitmap) {
        return saveBitmapToLocal(bitmap, path);
    }

    /** Where the source of an "AI and segment" combination result is cached (see getSavePath). */
    default String buildSourcePath(String templateId, String layerId, Bitmap bitmap, String actionPath) {
        return getSavePath(templateId, layerId, bitmap, actionPath + "_source");
    }

    /** Where the mask of an "AI and segment" combination result is cached (see getSavePath). */
    default String buildMaskPath(String templateId, String layerId, Bitmap bitmap, String actionPath) {
        return getSavePath(templateId, layerId, bitmap, actionPath + "_mask");
    }

    /** The bokeh shape a template action names (1 disk, 2 triangle, 3 hexagon, else heart). */
    default FaceSegmentView.BokehType toBokehType(Integer type) {
        if (type == null) return FaceSegmentView.BokehType.HEART;
        switch (type) {
            case 1: return FaceSegmentView.BokehType.DISK;
            case 2: return FaceSegmentView.BokehType.TRIANGLE;
            case 3: return FaceSegmentView.BokehType.HEXAGONAL;
            default: return FaceSegmentView.BokehType.HEART;
        }
    }
}
