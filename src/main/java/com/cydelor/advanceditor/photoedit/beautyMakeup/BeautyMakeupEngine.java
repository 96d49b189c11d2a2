/*
 * Applies makeup packages to a photo through a MakeUpEngine built by MakeUpEngineFactory. A style
 * package is read from the material_pack.json file inside a resource folder and becomes the
 * current description in mCurrentGson. Later lips, eyebrow, eyeshadow, blush and trimming packages
 * replace only their matching no-filter entries in that description, and clearEffect removes those
 * entries again. Each change ends in process, which decodes the LUT and element images the
 * description names and passes them to the engine in a fixed order, but only while the edit
 * engine's mode is 49. initEngine must run before faces are set or detected, and every engine call
 * is skipped while the engine is null.
 */
package com.cydelor.advanceditor.photoedit.beautyMakeup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.cydelor.advanceditor.editbase.engine.FaceEle;
import com.cydelor.advanceditor.editbase.engine.MakeupType;
import com.cydelor.advanceditor.editbase.engine.RtFacialOutlineMakeupEngine;
import com.cydelor.advanceditor.editbase.engine.MakeUpEngine;
import com.cydelor.advanceditor.editbase.engine.MakeUpEngineFactory;
import com.cydelor.advanceditor.editbase.util.WebPDecoder;
import com.cydelor.advanceditor.photoedit.EditEngine;
import com.cydelor.advanceditor.photoedit.beautyMakeup.gson.BeautyMakeupGson;
import com.cydelor.advanceditor.photoedit.util.ResReadUtil;
import com.cydelor.beautyedit.bean.FaceInfo;
import com.cydelor.mediabridgelib.util.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BeautyMakeupEngine {

    private static final String TAG = "BeautyMakeupEngine";

    /**
     * Name of the descriptor file that readJson appends to every resource folder path before
     * opening it.
     */
    private static final String MAKEUP_JSON_FILE_NAME = "material_pack.json";

    /**
     * Image paths ending in this suffix are decoded with WebPDecoder from raw bytes; all other
     * paths go through BitmapFactory with the shared options.
     */
    private static final String WEBP_SUFFIX = ".webp";
    /**
     * Consulted before every engine draw call: drawing happens only when this is non-null and its
     * edit mode is 49.
     */
    private EditEngine mEditEngine;
    private Context mContext;
    private ResReadUtil mReader;

    /**
     * Null until initEngine succeeds; every public wrapper checks it first, so calls made before
     * init do nothing and return 0 or false where a value is expected.
     */
    private MakeUpEngine mMakeupEngine;

    /**
     * Shared state across calls: makeStyle replaces it, the per-part make methods and clearEffect
     * edit it in place, and process renders from it. A part package has no effect unless this is
     * non-null.
     */
    private BeautyMakeupGson mCurrentGson = null;

    /**
     * Set by each process call to the folder just rendered, so setEffectStrength and clearEffect
     * can re-render the same package without being given its path again.
     */
    private String mCurrentResPath = "";

    public BeautyMakeupEngine(Context context, EditEngine editEngine) {
        // The reader is built from the context that was passed in, while mContext keeps the
        // application context that is later given to the makeup engine.
        mReader = new ResReadUtil(context);
        mContext = context.getApplicationContext();
        mEditEngine = editEngine;
    }


    /**
     * 初始化引擎
     * @param bitmap 需要处理的图片
     * @param cls 想要使用的美妆引擎
     */
    public void initEngine(Bitmap bitmap, Class cls) {
        // Runs before any null check, so bitmap must be non-null.
        Log.e(TAG,"initEngine bmp w: "+bitmap.getWidth()+", h: "+bitmap.getHeight());
        // Any previous engine is released first, so calling initEngine again for a new bitmap or
        // engine class does not keep the old native instance alive.
        if (mMakeupEngine != null){
            mMakeupEngine.release();
            mMakeupEngine = null;
        }
        mMakeupEngine = MakeUpEngineFactory.create(cls);
        // If the factory returns null, init throws NullPointerException; the catch only logs it,
        // so mMakeupEngine stays null and later wrappers quietly skip their work.
        try {
            mMakeupEngine.init(mContext, bitmap, true);
        }catch (NullPointerException e){
            Log.e(TAG,"MakeUpEngineFactory creat null");
        }
    }

    /**
     * 给引擎设置人脸
     * @param tgtFaceInfo 人脸信息
     */
    public void setFace(FaceInfo tgtFaceInfo){
        if (checkEngineNotNull(mMakeupEngine)) {
            mMakeupEngine.setFace(mContext, tgtFaceInfo);
        }
    }

    /**
     * 让引擎开始找人脸
     * @return 人脸数目
     */
    public int detectFace(){
        if (checkEngineNotNull(mMakeupEngine)) {
            // Four-slot output rectangle required by the engine API; its contents are not read
            // back here.
            int[] faceRefRect = new int[4];
            int faceNumber = mMakeupEngine.detectFace(mContext, faceRefRect, 1);
            // The detected count is fed straight back to the engine, so a later setFace or draw
            // uses the number of faces from the latest detection.
            mMakeupEngine.setFaceCount(mContext, faceNumber);
            return faceNumber;
        }
        return 0;
    }

    /**
     * 是否可用
     */
    public boolean isAvailable() {
        if (checkEngineNotNull(mMakeupEngine)) {
            return mMakeupEngine.isAvailable();
        }
        return false;
    }

    /**
     * 获取原图
     */
    public void getOriBmp(Bitmap bitmap){
        // The engine fills the caller's bitmap; this method returns nothing itself.
        if (checkEngineNotNull(mMakeupEngine)) {
            mMakeupEngine.getOriBmp(bitmap);
        }
    }

    /**
     * Fills the caller's bitmap with the engine's processed result when an engine exists.
     */
    public void getDstBmp(Bitmap bitmap){
        if (checkEngineNotNull(mMakeupEngine)) {
            mMakeupEngine.getDstBmp(bitmap);
        }
    }

   /**
    * Releases the engine, but the field keeps the reference.
    */
   public void onDestory(){
        if (checkEngineNotNull(mMakeupEngine)) {
            mMakeupEngine.release();
        }
    }

    private static boolean checkEngineNotNull(MakeUpEngine engine) {
        // Shared guard for every public wrapper that delegates to mMakeupEngine.
        return engine != null ? true : false;
    }

    /**
     * 清除美妆信息，并重新处理
     */
    public synchronized void clearEffect(Bitmap bitmap, MakeupType type){
        // Nothing can be cleared before a style or part package has populated the current
        // description.
        if (mCurrentGson == null) {
            return ;
        }
        List<BeautyMakeupGson.NoFilterPartBean> list = mCurrentGson.getNoFilterPart();
        if (mCurrentGson != null) {
            // Each part type clears only the no-filter entries with its own makeup ids, using the
            // same ids its make method replaces: LIPS 5, EYEBROW 9 and 10, EYESHADOW 107 and 108,
            // BLUSH 101, TRIMMING 102 and 104.
            switch (type) {
                case LIPS:
                    if (!list.isEmpty()) {
                        mCurrentGson.setNoFilterPart(
                                removeNoFilterPartElement(mCurrentGson.getNoFilterPart(), 5));
                    }
                    break;
                case EYEBROW:
                    if (!list.isEmpty()) {
                        mCurrentGson.setNoFilterPart(
                                removeNoFilterPartElement(mCurrentGson.getNoFilterPart(), 9, 10));
                    }
                    break;
                case EYESHADOW:
                    if (!list.isEmpty()) {
                        mCurrentGson.setNoFilterPart(
                                removeNoFilterPartElement(mCurrentGson.getNoFilterPart(), 107, 108));
                    }
                    break;
                case BLUSH:
                    if (!list.isEmpty()) {
                        mCurrentGson.setNoFilterPart(
                                removeNoFilterPartElement(mCurrentGson.getNoFilterPart(), 101));
                    }
                    break;
                // STYLE removes all face parts and all no-filter entries at once, so after
                // re-rendering only the description's LUTs are still applied.
                case STYLE:
                    mCurrentGson.getFacePart().clear();
                    list.clear();
                    break;
                case TRIMMING:
                    if (!list.isEmpty()) {
                        mCurrentGson.setNoFilterPart(
                                removeNoFilterPartElement(mCurrentGson.getNoFilterPart(), 102, 104));
                    }
                    break;
                default:
                    break;
            }
            // Re-renders the last processed folder with strength 0 using the trimmed description,
            // so the cleared part no longer appears in the output.
            process(mCurrentResPath, bitmap, 0, type);
        }
    }

    /**
     * 美妆效果处理
     * @param ResPath 资源路径
     * @param strength 妆的强度
     * @param type 当前处理的是哪种美妆效果
     */
    public synchronized void makeEffect(String ResPath, Bitmap bitmap, float strength, MakeupType type){
        // Dispatches to one make method per makeup type; any other type is ignored without
        // rendering.
        Log.d(TAG, "makeEffect>>>>>>>>>");
        switch (type) {
            case LIPS:
                makeLips(ResPath, bitmap, strength);
                break;
            case EYEBROW:
                makeEyeBrow(ResPath, bitmap, strength);
                break;
            case EYESHADOW:
                makeEyeShadow(ResPath, bitmap, strength);
                break;
            case BLUSH:
                makeBlush(ResPath, bitmap, strength);
                break;
            case STYLE:
                makeStyle(ResPath, bitmap, strength);
                break;
            case TRIMMING:
                makeTrimming(ResPath, bitmap, strength);
                break;
            default:
                break;
        }
    }

    /**
     * 设置美妆的强度
     * @param strength 强度
     * @param type 美妆的类型，如眉毛，唇彩，眼影，风格等
     */
    public synchronized void setEffectStrength(Bitmap bitmap, float strength, MakeupType type) {
        // Changes no description data; it only re-renders the last processed folder with a new
        // strength, which FaceEle.createByJson receives for every element.
        process(mCurrentResPath, bitmap, strength, type);
    }

    /**
     * Lips package: merges the package's ID, LUTs and no-filter entries into the current style,
     * then renders.
     */
    private synchronized void makeLips(String strFolder, Bitmap bitmap, float strength) {
        // read JSON
        String strJson = readJson(strFolder);
        if (TextUtils.isEmpty(strJson)) {
            return;
        }

        Gson gson = new Gson();
        BeautyMakeupGson lipsJs = gson.fromJson(strJson, BeautyMakeupGson.class);
        // Asset names in the JSON are resolved against the parent of the package folder. For
        // example, "makeup/lips/01" gives the prefix "makeup/lips/", so "lip.png" becomes
        // "makeup/lips/lip.png". A path with no slash gives an empty prefix.
        String strPreFolder = strFolder.substring(0, strFolder.lastIndexOf("/") + 1);
        if (lipsJs == null) {
            return;
        }
        // Part packages only modify an existing style; without one loaded they return before
        // rendering.
        if (mCurrentGson == null) {
            return;
        }
        String ID = String.valueOf(lipsJs.getID());
        if (!TextUtils.isEmpty(ID)) {
            mCurrentGson.setID(Integer.valueOf(ID));
        }

        // A LUT is overwritten only when the part package names one, so an absent LUT keeps the
        // style's current LUT.
        String fLut = lipsJs.getFirstLut();
        if (!TextUtils.isEmpty(fLut)) {
            mCurrentGson.setFirstLut(strPreFolder + fLut);
        }
        String lLut = lipsJs.getLastLut();
        if (!TextUtils.isEmpty(lLut)) {
            mCurrentGson.setLastLut(strPreFolder + lLut);
        }

        List<BeautyMakeupGson.NoFilterPartBean> noFilterList = lipsJs.getNoFilterPart();
        // Old entries with id 5 are removed before the new ones are appended, so applying lips
        // twice replaces the first lips rather than stacking both. setNoFilterPart takes the copy
        // that removeNoFilterPartElement returns, and addAll then appends to that copy.
        if (!noFilterList.isEmpty()) {
            mCurrentGson.setNoFilterPart(
                    removeNoFilterPartElement(mCurrentGson.getNoFilterPart(), 5));
            // Prefixes are added without an empty check, so every entry gets the package prefix,
            // unlike makeStyle.
            for (BeautyMakeupGson.NoFilterPartBean bean : noFilterList) {
                bean.setSCName(strPreFolder + bean.getSCName());
            }
            mCurrentGson.getNoFilterPart().addAll(noFilterList);
        }

        // strFolder becomes mCurrentResPath inside process, so a later strength change re-renders
        // against this package path.
        process(strFolder, bitmap, strength, MakeupType.LIPS);
    }

    /**
     * 眉毛处理
     * @param strFolder 眉毛的资源路径
     * @param strength 强度
     */
    private synchronized void makeEyeBrow(String strFolder, Bitmap bitmap, float strength) {
        // read JSON
        String strJson = readJson(strFolder);
        if (TextUtils.isEmpty(strJson)) {
            return;
        }

        Gson gson = new Gson();
        BeautyMakeupGson lipsJs = gson.fromJson(strJson, BeautyMakeupGson.class);
        // Same parent-folder prefix rule as in makeLips.
        String strPreFolder = strFolder.substring(0, strFolder.lastIndexOf("/") + 1);
        if (lipsJs == null) {
            return;
        }
        if (mCurrentGson == null) {
            return;
        }
        String ID = String.valueOf(lipsJs.getID());
        if (!TextUtils.isEmpty(ID)) {
            mCurrentGson.setID(Integer.valueOf(ID));
        }

        String fLut = lipsJs.getFirstLut();
        if (!TextUtils.isEmpty(fLut)) {
            mCurrentGson.setFirstLut(strPreFolder + fLut);
        }
        String lLut = lipsJs.getLastLut();
        if (!TextUtils.isEmpty(lLut)) {
            mCurrentGson.setLastLut(strPreFolder + lLut);
        }

        List<BeautyMakeupGson.NoFilterPartBean> noFilterList = lipsJs.getNoFilterPart();
        if (!noFilterList.isEmpty()) {
            // Eyebrow packages replace entries with makeup ids 9 and 10 together before appending
            // their own entries.
            mCurrentGson.setNoFilterPart(
                    removeNoFilterPartElement(mCurrentGson.getNoFilterPart(), 9, 10));
            for (BeautyMakeupGson.NoFilterPartBean bean : noFilterList) {
                bean.setSCName(strPreFolder + bean.getSCName());
            }
            mCurrentGson.getNoFilterPart().addAll(noFilterList);
        }

        process(strFolder, bitmap, strength, MakeupType.EYEBROW);
    }

    /**
     * 眼影处理
     * @param strFolder 眼影资源路径
     * @param strength 强度
     */
    private synchronized void makeEyeShadow(String strFolder, Bitmap bitmap, float strength) {
        // read JSON
        String strJson = readJson(strFolder);
        if (TextUtils.isEmpty(strJson)) {
            return;
        }

        Gson gson = new Gson();
        BeautyMakeupGson lipsJs = gson.fromJson(strJson, BeautyMakeupGson.class);
        String strPreFolder = strFolder.substring(0, strFolder.lastIndexOf("/") + 1);
        if (lipsJs == null) {
            return;
        }
        if (mCurrentGson == null) {
            return;
        }
        String ID = String.valueOf(lipsJs.getID());
        if (!TextUtils.isEmpty(ID)) {
            mCurrentGson.setID(Integer.valueOf(ID));
        }

        String fLut = lipsJs.getFirstLut();
        if (!TextUtils.isEmpty(fLut)) {
            mCurrentGson.setFirstLut(strPreFolder + fLut);
        }
        String lLut = lipsJs.getLastLut();
        if (!TextUtils.isEmpty(lLut)) {
            mCurrentGson.setLastLut(strPreFolder + lLut);
        }

        List<BeautyMakeupGson.NoFilterPartBean> noFilterList = lipsJs.getNoFilterPart();
        if (!noFilterList.isEmpty()) {
            // Eyeshadow packages replace entries with makeup ids 107 and 108 before appending
            // their own.
            mCurrentGson.setNoFilterPart(
                    removeNoFilterPartElement(mCurrentGson.getNoFilterPart(), 107, 108));
            for (BeautyMakeupGson.NoFilterPartBean bean : noFilterList) {
                bean.setSCName(strPreFolder + bean.getSCName());
            }
            mCurrentGson.getNoFilterPart().addAll(noFilterList);
        }

        process(strFolder, bitmap, strength, MakeupType.EYESHADOW);
    }

    /**
     * 腮红处理
     * @param strFolder 腮红资源路径
     * @param strength 强度
     */
    private synchronized void makeBlush(String strFolder, Bitmap bitmap, float strength) {
        // read JSON
        String strJson = readJson(strFolder);
        if (TextUtils.isEmpty(strJson)) {
            return;
        }

        Gson gson = new Gson();
        BeautyMakeupGson lipsJs = gson.fromJson(strJson, BeautyMakeupGson.class);
        // Parent-folder prefix of the package path; lowercase strfolder is this prefix, while
        // strFolder is the full package path passed on to process.
        String strfolder = strFolder.substring(0, strFolder.lastIndexOf("/") + 1);
        if (lipsJs == null) {
            return;
        }
        if (mCurrentGson == null) {
            return;
        }

        String ID = String.valueOf(lipsJs.getID());
        if (!TextUtils.isEmpty(ID)) {
            mCurrentGson.setID(Integer.valueOf(ID));
        }

        String fLut = lipsJs.getFirstLut();
        if (!TextUtils.isEmpty(fLut)) {
            mCurrentGson.setFirstLut(strfolder + fLut);
        }
        String lLut = lipsJs.getLastLut();
        if (!TextUtils.isEmpty(lLut)) {
            mCurrentGson.setLastLut(strfolder + lLut);
        }

        List<BeautyMakeupGson.NoFilterPartBean> noFilterList = lipsJs.getNoFilterPart();
        if (!noFilterList.isEmpty()) {
            // Blush packages replace entries with makeup id 101 before appending their own.
            mCurrentGson.setNoFilterPart(
                    removeNoFilterPartElement(mCurrentGson.getNoFilterPart(), 101));
            for (BeautyMakeupGson.NoFilterPartBean bean : noFilterList) {
                bean.setSCName(strfolder + bean.getSCName());
            }
            mCurrentGson.getNoFilterPart().addAll(noFilterList);
        }

        process(strFolder, bitmap, strength, MakeupType.BLUSH);
    }

    /**
     * Style package: replaces the whole current description instead of merging into it.
     */
    private synchronized void makeStyle(String strFolder, Bitmap bitmap, float strength) {
        // Cleared first, so if the JSON is missing the description stays null and later part
        // packages and clearEffect do nothing until a style loads.
        mCurrentGson = null;
        // read JSON
        String strJson = readJson(strFolder);
        if (TextUtils.isEmpty(strJson)) {
            return;
        }

        Gson gson = new Gson();
        mCurrentGson = gson.fromJson(strJson, BeautyMakeupGson.class);
        String strPre = strFolder.substring(0, strFolder.lastIndexOf("/") + 1);

        // This assumes the JSON parsed to an object; the LUT paths get the package prefix only
        // when non-empty.
        String fLut = mCurrentGson.getFirstLut();
        if (!TextUtils.isEmpty(fLut)) {
            mCurrentGson.setFirstLut(strPre + fLut);
        }

        String lLut = mCurrentGson.getLastLut();
        if (!TextUtils.isEmpty(lLut)) {
            mCurrentGson.setLastLut(strPre + lLut);
        }

        // Unlike part packages, a style keeps its face parts, and only non-empty image names
        // receive the prefix, so elements without an image stay without one.
        List<BeautyMakeupGson.FacePartBean> beans = mCurrentGson.getFacePart();
        if (!beans.isEmpty()) {
            for (BeautyMakeupGson.FacePartBean bean : beans) {
                String sc = bean.getSCName();
                if (!TextUtils.isEmpty(sc)) {
                    bean.setSCName(strPre + sc);
                }
            }
        }

        List<BeautyMakeupGson.NoFilterPartBean> nlist = mCurrentGson.getNoFilterPart();
        if (!nlist.isEmpty()) {
            for (BeautyMakeupGson.NoFilterPartBean nf : nlist) {
                String sc = nf.getSCName();
                if (!TextUtils.isEmpty(sc)) {
                    nf.setSCName(strPre + sc);
                }
            }
        }

        process(strFolder, bitmap, strength, MakeupType.STYLE);

    }

    /**
     * 美妆裁剪处理
     * @param strFolder 美妆裁剪的路径
     * @param strength 强度
     */
    private synchronized void makeTrimming(String strFolder, Bitmap bitmap, float strength) {
        // read JSON.
        String strJson = readJson(strFolder);
        if (TextUtils.isEmpty(strJson)) {
            return;
        }

        Gson gson = new Gson();
        BeautyMakeupGson lipsJs = gson.fromJson(strJson, BeautyMakeupGson.class);
        String strfolder = strFolder.substring(0, strFolder.lastIndexOf("/") + 1);
        if (lipsJs == null) {
            return;
        }
        if (mCurrentGson == null) {
            return;
        }
        String ID = String.valueOf(lipsJs.getID());
        if (!TextUtils.isEmpty(ID)) {
            mCurrentGson.setID(Integer.valueOf(ID));
        }

        String fLut = lipsJs.getFirstLut();
        if (!TextUtils.isEmpty(fLut)) {
            mCurrentGson.setFirstLut(strfolder + fLut);
        }
        String lLut = lipsJs.getLastLut();
        if (!TextUtils.isEmpty(lLut)) {
            mCurrentGson.setLastLut(strfolder + lLut);
        }

        List<BeautyMakeupGson.NoFilterPartBean> noFilterList = lipsJs.getNoFilterPart();
        if (!noFilterList.isEmpty()) {
            // Trimming packages replace entries with makeup ids 102 and 104 before appending their
            // own.
            mCurrentGson.setNoFilterPart(
                    removeNoFilterPartElement(mCurrentGson.getNoFilterPart(), 102, 104));
            for (BeautyMakeupGson.NoFilterPartBean bean : noFilterList) {
                bean.setSCName(strfolder + bean.getSCName());
            }
            mCurrentGson.getNoFilterPart().addAll(noFilterList);
        }

        process(strFolder, bitmap, strength, MakeupType.TRIMMING);
    }

    /**
     * 美妆信息处理
     * @param ResPath 资源路径(包含.json路径)
     * @param strength 强度
     * @param makeupType 当前处理的美妆类型
     */
    @SuppressLint("NewApi")
    private synchronized void process(String ResPath, Bitmap bitmap, float strength, MakeupType makeupType) {
        Gson gson = new Gson();
        // Recorded before any work, so even a render that fails inside the try becomes the target
        // of later strength and clear calls.
        mCurrentResPath = ResPath;
        try {
            // Only happens when no description exists yet, for example clearEffect or
            // setEffectStrength reaching here through some path without a loaded style; the
            // package JSON is then parsed directly.
            if (mCurrentGson == null) {
                mCurrentGson = gson.fromJson(readJson(ResPath), BeautyMakeupGson.class);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            boolean restore = true;
            // On API 19 and above, images are decoded unpremultiplied, so restorepng is not
            // needed. Below that, decoded non-WebP images are passed through restorepng instead.
            if (Build.VERSION.SDK_INT >= 19) {
                options.inPremultiplied = false;
                restore = false;
            }
            // Disables density scaling so LUT and element images keep their file pixel size.
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            // Render order: first LUT, then face parts, then last LUT, then no-filter parts, where
            // the final no-filter part completes the output into bitmap.
            String lut = mCurrentGson.getFirstLut();
            Bitmap fLut = null;
            if (!TextUtils.isEmpty(lut.trim())) {
                boolean isWebp = lut.endsWith(WEBP_SUFFIX);
                if (isWebp) {
                    WebPDecoder webPDecoder = WebPDecoder.getInstance();
                    byte[] bytes = isToBytes(mReader.open(lut));
                    fLut = webPDecoder.decode(bytes);
                } else {
                    fLut = decodeStreamAndClose(mReader.open(lut), options);
                }
                if (restore && !isWebp) {
                    RtFacialOutlineMakeupEngine.restorepng(fLut);
                }
            }
            // The first LUT bitmap may be null when the description names none; it is still passed
            // on, and recycled right after, so the engine must be finished with it when the call
            // returns.
            if (mEditEngine != null && mEditEngine.getParams().getEditMode() == 49) {
                mMakeupEngine.setFirstLut(mContext, fLut);
            }
            recycleBitmap(fLut);

            Bitmap fSrcImg = null;
            List<BeautyMakeupGson.FacePartBean> facePart = mCurrentGson.getFacePart();
            if (!facePart.isEmpty()) {
                // Each face part is serialized back to JSON so FaceEle.createByJson can build the
                // element together with the current strength and makeup type.
                for (int i = 0, size = facePart.size(); i < size; i++) {
                    String json = gson.toJson(facePart.get(i));
                    FaceEle faceEle = FaceEle.createByJson(json, strength, makeupType);
                    if (!TextUtils.isEmpty(faceEle.srcImg)) {
                        boolean isWebp = faceEle.srcImg.endsWith(WEBP_SUFFIX);
                        if (isWebp) {
                            WebPDecoder webPDecoder = WebPDecoder.getInstance();
                            byte[] bytes = isToBytes(mReader.open(faceEle.srcImg));
                            fSrcImg = webPDecoder.decode(bytes);
                        } else {
                            fSrcImg = decodeStreamAndClose(mReader.open(faceEle.srcImg),
                                    options);
                        }
                        if (restore && !isWebp) {
                            RtFacialOutlineMakeupEngine.restorepng(fSrcImg);
                        }
                    }

                    if (mEditEngine != null && mEditEngine.getParams().getEditMode() == 49) {
                        mMakeupEngine.drawFaceEle(fSrcImg, faceEle);
                    }
                    // Reset to null after recycling so an element with no image in the next
                    // iteration passes null rather than a recycled bitmap.
                    recycleBitmap(fSrcImg);
                    fSrcImg = null;
                }
            }

            Bitmap lLut = null;
            String lastLut = mCurrentGson.getLastLut();
            List<BeautyMakeupGson.NoFilterPartBean> noFilterPart = mCurrentGson.getNoFilterPart();
            if (!TextUtils.isEmpty(lastLut.trim())) {
                boolean isWebp = lastLut.endsWith(WEBP_SUFFIX);
                if (isWebp) {
                    WebPDecoder webPDecoder = WebPDecoder.getInstance();
                    byte[] bytes = isToBytes(mReader.open(lastLut));
                    lLut = webPDecoder.decode(bytes);
                } else {
                    lLut = decodeStreamAndClose(mReader.open(lastLut), options);
                }
                if (restore && !isWebp) {
                    RtFacialOutlineMakeupEngine.restorepng(lLut);
                }
            }
            // With no no-filter entries the last LUT is applied to bitmap at once and ends the
            // render. Otherwise it is only stored, and the final no-filter element produces the
            // output.
            if (mEditEngine != null && mEditEngine.getParams().getEditMode() == 49) {
                if (noFilterPart.isEmpty()) {
                    mMakeupEngine.applyLastLut(bitmap, lLut);
                } else {
                    mMakeupEngine.setLastLut(lLut);
                }
            }

            recycleBitmap(lLut);

            Bitmap fSrcImg2 = null;
            if (!noFilterPart.isEmpty()) {
                for (int i = 0, size = noFilterPart.size(); i < size; i++) {
                    String json = gson.toJson(noFilterPart.get(i));
                    FaceEle faceEle = FaceEle.createByJson(json, strength, makeupType);
                    if (!TextUtils.isEmpty(faceEle.srcImg)) {
                        boolean isWebp = faceEle.srcImg.endsWith(WEBP_SUFFIX);
                        if (isWebp) {
                            WebPDecoder webPDecoder = WebPDecoder.getInstance();
                            byte[] bytes = isToBytes(mReader.open(faceEle.srcImg));
                            fSrcImg2 = webPDecoder.decode(bytes);
                        } else {
                            fSrcImg2 = decodeStreamAndClose(mReader.open(faceEle.srcImg),
                                    options);
                        }
                        if (restore && !isWebp) {
                            RtFacialOutlineMakeupEngine.restorepng(fSrcImg2);
                        }
                    }
                    if (mEditEngine != null && mEditEngine.getParams().getEditMode() == 49) {
                        // Only the last entry gets drawLastFaceEle with the target bitmap. For
                        // three entries, indices 0 and 1 use drawFaceEle and index 2 writes the
                        // result.
                        if (i == noFilterPart.size() - 1) {
                            mMakeupEngine.drawLastFaceEle(fSrcImg2, faceEle, bitmap);
                        } else {
                            mMakeupEngine.drawFaceEle(fSrcImg2, faceEle);
                        }
                    }

                    recycleBitmap(fSrcImg2);
                    fSrcImg2 = null;
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            Log.e(TAG, "NullPointerException" + e.getMessage());
        }
    }

    /**
     * 读取Json文件
     */
    private String readJson(String ResPath) {
        ByteArrayOutputStream output = null;
        InputStream is = null;
        byte[] buffer = null;
        output = new ByteArrayOutputStream();
        buffer = new byte[1024];
        is = mReader.open(ResPath + File.separator + MAKEUP_JSON_FILE_NAME);
        try {
            if (is != null) {
                for (int n; (n = is.read(buffer)) != -1; ) {
                    output.write(buffer, 0, n);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                output.close();
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Decoded with the platform default charset.
        return new String(output.toByteArray());
    }

    /**
     * 读取流的数据
     */
    private byte[] isToBytes(InputStream in) {
        // 创建字节输出流对象
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 定义读取的长度
        int len = 0;
        // 定义缓冲区
        byte buffer[] = new byte[1024 * 16];
        // 按照缓冲区的大小，循环读取
        try {
            // Copies the stream in 16 KB chunks. After an IOException the bytes read so far are
            // still returned, and the stream is closed either way.
            while ((len = in.read(buffer, 0, buffer.length)) != -1) {
                out.write(buffer, 0, len);
            }
            // 刷新
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // 关闭资源
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return out.toByteArray();
    }

    /**
     * Decodes the stream and closes it afterwards.
     */
    private Bitmap decodeStreamAndClose(InputStream in, BitmapFactory.Options options) {
        try {
            // The finally block closes the stream even if decoding throws, so callers never close
            // it themselves.
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            CommonUtil.closeSilently(in);
        }
    }

    /**
     * 回收图片
     */
    private void recycleBitmap(Bitmap bitmap){
        // Accepts null and already recycled bitmaps, so process can call it whether or not an
        // image was decoded.
        if (bitmap != null && !bitmap.isRecycled()){
            bitmap.recycle();
        }
    }

    /**
     * 移除 NoFilterPart 中指定 makeup Id 的元素
     * @param list 当前正在使用的 List<NoFilterPartBean>
     * @param makeUpId 要被删除特效的 makeup Id
     * @return 删除后的 List<NoFilterPartBean>
     */
    private synchronized List<BeautyMakeupGson.NoFilterPartBean> removeNoFilterPartElement(
            List<BeautyMakeupGson.NoFilterPartBean> list, int... makeUpId) {
        Log.d(TAG, "removeNoFilterPartElement");

        // The CopyOnWriteArrayList copy lets the loop below iterate its own snapshot while
        // removing from the list without ConcurrentModificationException. It also leaves the
        // caller's list untouched, and the caller must store the returned list.
        List<BeautyMakeupGson.NoFilterPartBean> removeSequence
                = new CopyOnWriteArrayList<>(list);
        int size = makeUpId.length;
        // With no ids given, the unchanged copy is returned.
        if (size == 0) {
            Log.e(TAG, "removeNoFilterPartElement ------> makeUpId is empty");
            return removeSequence;
        }
        // For example, entries with makeup ids [5, 101, 5] and makeUpId {5} leave [101]. Removal
        // uses remove(Object), which drops the first element equal to the bean.
        for (BeautyMakeupGson.NoFilterPartBean bean : removeSequence) {
            for (int i = size - 1; i >= 0; i--) {
                if(bean.getMakeUp() == makeUpId[i]){
                    removeSequence.remove(bean);
                }
            }
        }
        return removeSequence;
    }

}
