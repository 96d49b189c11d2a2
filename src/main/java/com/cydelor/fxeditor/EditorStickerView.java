/*
 * Render view that holds three render params, for sticker, group scene and filter, and feeds face
 * data from a FaceTracker into the renderer. setImageBitmap sets the image, runs detection on it
 * and pushes the resulting face arrays, or a normalized face when one is set. Each setter changes
 * fields on one param object and then calls commitParam, which updates that param and refreshes
 * the render. As a ParamHost it lets MakeupController create and look up further params through
 * registerParam and findParam.
 */
package com.cydelor.fxeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;

import com.cydelor.rttracker.FaceTracker;
import com.cydelor.advanceditor.editbase.util.LogUtil;
import com.cydelor.mediabridgelib.bean.Filter;
import com.cydelor.mediabridgelib.detect.PrecisionType;
import com.cydelor.render.param.ParamBase;
import com.cydelor.render.param.ParamFace;
import com.cydelor.render.param.ParamFilter;
import com.cydelor.render.param.ParamGroupScene;
import com.cydelor.render.param.ParamNormalizedFace;
import com.cydelor.render.param.ParamSticker;
import com.cydelor.render.sticker.StickerStateManager;
import com.cydelor.render.view.EditRenderView;
import com.cydelor.store.sticker.server.response.Sticker;

import java.util.Arrays;

public class EditorStickerView extends EditRenderView implements ParamHost {

    /**
     * These objects are obtained once from getParam for the keys below; setters change their
     * fields in place, and the changes only reach the renderer through commitParam.
     */
    private ParamSticker stickerParam;

    private ParamGroupScene groupSceneParam;

    private ParamFilter filterParam;

    private MakeupController makeupController;

    private FaceTracker tracker;

    /**
     * When true, the render-prepared callback commits the sticker param once and clears the flag.
     */
    private boolean pendingRender = false;

    /**
     * Reused for every detection; updateFaceInfo overwrites its fields each time.
     */
    private ParamFace faceInfo = new ParamFace();
    /**
     * When non-null, updateFaceInfo sends this instead of the tracker results.
     */
    private ParamNormalizedFace normalizedFace = null;


    /**
     * Zero until initView stores the keys returned by createParam.
     */
    private int stickerKey = 0;
    private int groupSceneKey = 0;
    private int filterKey = 0;

    public EditorStickerView(Context context) {
        this(context, null);
    }

    public EditorStickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * The order matters: each key must exist before getParam is called for it, and
     * MakeupController gets this view as its host only after the params are created.
     */
    private void initView() {
        initTracker();

        stickerKey = createParam(119, 0);
        groupSceneKey = createParam(142, 0);
        filterKey = createParam(107, 0);

        stickerParam = (ParamSticker) getParam(stickerKey);
        groupSceneParam = (ParamGroupScene) getParam(groupSceneKey);
        filterParam = (ParamFilter) getParam(filterKey);
        makeupController = new MakeupController(this);

        setRenderMode(1);

        setRenderPreparedCallback(() -> {
            if (pendingRender) {
                pendingRender = false;
                commitParam(stickerKey);
            }
        });
    }

    private void initTracker() {
        // Configured once here; setTrackPrecisionType can later change the precision type.
        tracker = new FaceTracker(getContext(), true);
        tracker.setVideoMode(false);
        tracker.setRotation(90);
        tracker.setDetectLevel(0);
        tracker.setPrecisionType(PrecisionType.MIDDLE);
        tracker.setSmoothEnabled(true);
    }

    /**
     * 以数字命名的 .bundle 路径（或以/开头的数字目录）追加 /Scene
     */
    public static String normalizeScenePath(String scene) {
        // Empty or null input, and paths without a slash, are returned unchanged. Examples:
        // "/a/123.bundle" splits its last segment into "123" and "bundle" and becomes
        // "/a/123.bundle/Scene"; "/a/456" has no dot, is all digits and starts with "/", so it
        // becomes "/a/456/Scene"; "sticker/-1000.bundle" is kept because "-1000" is not digits
        // only. Only the first two dot-separated parts are checked.
        if (TextUtils.isEmpty(scene)) {
            return scene;
        }

        final int lastSlashIndex = scene.lastIndexOf("/");
        if (lastSlashIndex < 0) {
            return scene;
        }

        String name = scene.substring(lastSlashIndex + 1);
        String[] splitList = name.split("\\.");
        if (splitList.length < 2) {
            if (TextUtils.isDigitsOnly(splitList[0]) && scene.startsWith("/")) {
                return scene + "/Scene";
            }

            return scene;
        }

        String ext = splitList[1];
        if (!"bundle".equals(ext)) {
            return scene;
        }

        String id = splitList[0];
        if (!TextUtils.isDigitsOnly(id)) {
            return scene;
        }

        return scene + "/Scene";
    }

    @Override
    public int registerParam(int key) {
        return createParam(key, 0);
    }

    @Override
    public ParamBase findParam(int key) {
        return getParam(key);
    }

    /**
     * Must run after tracker.detect, because it copies the tracker's arrays as they stand after
     * that call.
     */
    private void updateFaceInfo() {
        faceInfo.faceCount = tracker.getFaceCount();
        faceInfo.rects = tracker.getRects();
        faceInfo.marks = tracker.getMarks();
        faceInfo.eulers = tracker.getEulers();
        faceInfo.visibles = tracker.getVisibles();

        faceInfo.extraMarks = tracker.getExtraMarks();
        faceInfo.extraMarkCount = tracker.getExtraMarkCount();
        faceInfo.extraVisibles = tracker.getExtraVisibles();
        faceInfo.transforms = tracker.getTransforms();
        faceInfo.expressions = tracker.getExpressions();
        if(normalizedFace != null) {
            LogUtil.e("EditorStickerView", "使用归一化的特征点！！！！");
            setNormalizedFaceInfo(normalizedFace);
        }else{
            setFaceInfo(faceInfo);
        }
   }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (tracker != null) {
            tracker.release();
        }
    }

    @Override
    public void onRenderPause() {
        super.onRenderPause();
    }

    @Override
    public void onRenderResume() {
        super.onRenderResume();
    }

    /**
     * Every setter in this class ends here, so a param change reaches the renderer only together
     * with a refresh.
     */
    @Override
    public void commitParam(int key) {
        updateParam(key);
        refreshRender();
    }

    /**
     * 启用一个贴纸
     */
    public boolean setSticker(String sticker) {
        // Same as applySticker with no face index and no forced reload.
        return applySticker(sticker, null, false);
    }

    /**
     * 启用一个贴纸，其中faceIndex表示贴纸绑定的人脸索引值
     */
    public boolean applySticker(String sticker, int[][] faceIndex, boolean force) {
        // A reload is requested when the stored path is empty, differs from the incoming string,
        // or force is set. enabled depends on the raw argument, while the stored path is the
        // normalized one.
        stickerParam.needReload = Sticker.isEmpty(stickerParam.path) || !stickerParam.path.equals(sticker) || force;
        stickerParam.faceIndex = faceIndex;
        stickerParam.path = normalizeScenePath(sticker);
        stickerParam.enabled = !TextUtils.isEmpty(sticker);
        // With a null faceIndex, hasFaceIndex and faceIndexChanged keep whatever values they had
        // before.
        if (faceIndex != null) {
            stickerParam.hasFaceIndex = true;
            stickerParam.faceIndexChanged = true;
            int index = 0;
            for (int[] i : faceIndex) {
                Log.d("EditorStickerView", "Sticker. index[" + (index++) + "]=" + Arrays.toString(i));
            }
        }
        commitParam(stickerKey);
        // Returns true when the stored path counts as empty to Sticker.isEmpty, for example when
        // an empty string was passed.
        return Sticker.isEmpty(stickerParam.path);
    }

    /**
     * 设置整体场景
     */
    public void setGroupScene(String path) {
        setGroupScene(path, null, false);
    }

    /**
     * 设置整体场景，其中faceIndex表示场景绑定的人脸索引值
     */
    public void setGroupScene(String path, int[][] faceIndex, boolean force) {
        // TextUtils.equals accepts a null path on either side, and the rest mirrors applySticker,
        // without a return value.
        groupSceneParam.needReload = Sticker.isEmpty(groupSceneParam.path) || !TextUtils.equals(groupSceneParam.path, path) || force;
        groupSceneParam.faceIndex = faceIndex;
        groupSceneParam.path = normalizeScenePath(path);
        groupSceneParam.enabled = !TextUtils.isEmpty(path);
        if (faceIndex != null) {
            groupSceneParam.hasFaceIndex = true;
            groupSceneParam.faceIndexChanged = true;
            int index = 0;
            for (int[] i : faceIndex) {
                Log.d("EditorStickerView", "GroupScene. index[" + (index++) + "]=" + Arrays.toString(i));
            }
        }
        commitParam(groupSceneKey);
    }

    public void setFilter(Filter filter, float value) {
        // filter must be non-null. A reload is requested only when the path changes; strength is
        // always replaced.
        filterParam.needReload = TextUtils.isEmpty(filterParam.path) || !filterParam.path.equals(filter.getPath());
        filterParam.enabled = true;
        filterParam.path = filter.getPath();
        filterParam.strength = value;
        commitParam(filterKey);
    }

    public void setFilterStrength(float value) {
        // Does nothing until setFilter has set a path; otherwise it keeps the loaded filter and
        // changes only its strength.
        if (TextUtils.isEmpty(filterParam.path)) {
            return;
        }
        filterParam.needReload = false;
        filterParam.strength = value;
        commitParam(filterKey);
    }

    public void setImageBitmap(Bitmap bitmap) {
        // A null bitmap is ignored. The image is set before detection, and the face data is pushed
        // after it.
        if (bitmap == null) {
            return;
        }
        setImage(bitmap);
        if (tracker != null) {
            tracker.detect(bitmap);
            updateFaceInfo();
        }
    }

    public void setTrackPrecisionType(PrecisionType precisionType) {
        if (tracker != null) {
            // MIDDLE is applied only on API 21 or higher; any other request, or MIDDLE on older
            // systems, falls back to NORMAL.
            boolean flag = precisionType == PrecisionType.MIDDLE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
            if (flag) {
                tracker.setPrecisionType(PrecisionType.MIDDLE);
                Log.e("EditorStickerView", "TrackPrecisionType:快速高精度");
            } else {
                tracker.setPrecisionType(PrecisionType.NORMAL);
                Log.e("EditorStickerView", "TrackPrecisionType:普通高精度");
            }
        }
    }

    public void setMakeup(SparseArray<? extends MakeupState> states) {
        // Each entry's key and state go to the controller, with false passed as the third
        // argument.
        for (int i = 0; i < states.size(); i++) {
            makeupController.updateMakeup(states.keyAt(i), states.valueAt(i), false);
        }
    }

    public void removeMakeup(SparseArray<? extends MakeupState> states) {
        makeupController.clearMakeup(states);
    }

    /**
     * 清空整体场景
     */
    public void clearGroupScene() {
        // Replaces the scene with the fixed path "sticker/-1000.bundle" and forces a reload. It
        // skips the commit when the path is empty or already that value, so repeated calls cost
        // nothing.
        if (!TextUtils.isEmpty(groupSceneParam.path) && !TextUtils.equals(groupSceneParam.path, "sticker/-1000.bundle")) {
            groupSceneParam.needReload = true;
            groupSceneParam.path = "sticker/-1000.bundle";
            groupSceneParam.enabled = true;
            commitParam(groupSceneKey);
        }
    }

    /**
     * 清空贴纸
     */
    public void clearSticker() {
        if (!TextUtils.isEmpty(stickerParam.path) && !TextUtils.equals(stickerParam.path, "sticker/-1000.bundle")) {
            stickerParam.needReload = true;
            stickerParam.path = "sticker/-1000.bundle";
            stickerParam.enabled = true;
            commitParam(stickerKey);
        }
    }

    /**
     * The group scene is cleared before the sticker, and each clear commits and refreshes
     * separately.
     */
    public void clearAll() {
        clearGroupScene();
        clearSticker();
    }

    public void setBgmVolume(float volume){
        // When the view has no sticker state manager, the volume is not applied.
        StickerStateManager stickerStateManager = getStickerStateManager();
        if (stickerStateManager != null) {
            stickerStateManager.setBgmVolume(volume);
        }
    }



}
