// Stand-in for the render SDK's edit preview view (com.cydelor.render.view.EditRenderView): a
// RenderView that reports when its surface is ready. The editor screens also give it a picture and
// effect parameters: it renders those on the CPU (see below) and draws the result itself.
package com.cydelor.render.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import render.RenderView;

import com.cydelor.beautyedit.effect.ReshapeEffect;
import com.cydelor.render.callback.FrameSizeCallback;
import com.cydelor.render.callback.RenderCallback;
import com.cydelor.render.callback.RenderCompleteCallback;
import com.cydelor.render.constant.ScaleType;
import com.cydelor.render.param.AgeParam;
import com.cydelor.render.param.EnhanceParam;
import com.cydelor.render.param.FaceInfo;
import com.cydelor.render.param.FilterParam;
import com.cydelor.render.param.FrameParam;
import com.cydelor.render.param.HairParam;
import com.cydelor.render.param.HairTrackInfo;
import com.cydelor.render.param.MuscleParams;
import com.cydelor.render.param.ParamBase;
import com.cydelor.render.param.ParamBlurAlphaMix;
import com.cydelor.render.param.ParamFilter;
import com.cydelor.render.param.ParamGroupScene;
import com.cydelor.render.param.ParamSticker;
import com.cydelor.render.param.SexyParams;
import com.cydelor.render.param.SlimParams;
import com.cydelor.render.param.TallerParam;

import java.util.ArrayList;
import java.util.List;

/**
 * The editor screens' use: it keeps the picture and the effect parameters the app registers, and
 * renders on the CPU: colour filters, the enhance adjustments and the hair/age tints are applied
 * as colour matrices, the blur blends a blurred copy outside its mask, the frame puts the picture
 * on a square of a colour or of its own blur, the muscle picture is laid on its frame, a sticker's
 * pictures are laid over the face (see sticker); the body warps reshape it first: the slim push
 * moves the picture along the finger's drag, the sexy brushes enlarge it around their points and
 * the taller bands are stretched (see slim, sexy, taller). The result is drawn fitted in the view
 * and copied into the bitmaps the app asks for; a change of its size is reported as the frame size.
 */
public class EditRenderView extends RenderView {
    private com.cydelor.render.param.ParamFace trackedFace;
    private com.cydelor.render.param.ParamNormalizedFace normalizedFace;
    private final com.cydelor.render.sticker.StickerStateManager stickerStateManager =
            new com.cydelor.render.sticker.StickerStateManager();
    public interface EditRenderPreparedCallback {
        void onSurfaceChanged(int width, int height);

        void onRenderPrepared();
    }

    /** Maps touches between the view and the picture. */
    public static class ScaleView {
        private final View host;
        private final Matrix touchMatrix = new Matrix();
        private int textureWidth;
        private int textureHeight;
        private float maxScale = 4f;
        private boolean gestureEnabled = true;
        private boolean zoomEnabled = true;
        boolean fill;

        ScaleView(View host) {
            this.host = host;
        }

        public void setOnTouchListener(View.OnTouchListener listener) {
            host.setOnTouchListener(listener);
        }

        public Matrix getTouchMatrix() {
            return touchMatrix;
        }

        public void setTextureSize(int width, int height) {
            textureWidth = width;
            textureHeight = height;
        }

        public void setMaxScaleFactor(float maxScale) {
            this.maxScale = maxScale;
        }

        public void setGestureEnabled(boolean gestureEnabled, boolean zoomEnabled) {
            this.gestureEnabled = gestureEnabled;
            this.zoomEnabled = zoomEnabled;
        }

        /** The matrix from image pixels to view pixels. */
        private Matrix imageToView() {
            Matrix m = new Matrix();
            if (textureWidth > 0 && textureHeight > 0 && host.getWidth() > 0 && host.getHeight() > 0) {
                m.setRectToRect(new RectF(0, 0, textureWidth, textureHeight),
                        new RectF(0, 0, host.getWidth(), host.getHeight()),
                        fill ? Matrix.ScaleToFit.FILL : Matrix.ScaleToFit.CENTER);
            }
            m.postConcat(touchMatrix);
            return m;
        }

        /** Maps view points, in place, to the picture's normalized coordinates (0..1). */
        public void mapPoints(float[] points) {
            mapToImage(points);
        }

        /** Maps a view point to image pixels. */
        public PointF mapToImage(PointF point) {
            Matrix inverse = new Matrix();
            imageToView().invert(inverse);
            float[] p = {point.x, point.y};
            inverse.mapPoints(p);
            return new PointF(p[0], p[1]);
        }

        /** Maps a view point, in place, to the picture's normalized coordinates (0..1). */
        public void mapToImage(float[] point) {
            PointF p = mapToImage(new PointF(point[0], point[1]));
            point[0] = textureWidth > 0 ? p.x / textureWidth : 0;
            point[1] = textureHeight > 0 ? p.y / textureHeight : 0;
        }

        public RectF getImageRect() {
            RectF r = new RectF(0, 0, textureWidth, textureHeight);
            imageToView().mapRect(r);
            return r;
        }
    }

    private final ScaleView scaleView = new ScaleView(this);
    private Bitmap shown;
    private final Paint drawPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final List<ParamBase> params = new ArrayList<>();
    private final List<Integer> types = new ArrayList<>();
    private final List<Boolean> disabled = new ArrayList<>();
    private final List<Boolean> changed = new ArrayList<>();
    private Bitmap source;
    private Bitmap rendered;
    private boolean showOriginal;
    private int selected = -1;
    private float imageAlpha = 1f;
    private RenderViewBase.RenderPreparedCallback preparedCallback;
    private FrameSizeCallback frameSizeCallback;
    private FaceInfo faceInfo;
    private HairTrackInfo hairTrackInfo;
    /** The finger on the picture (its pixels) while it is down; the slim push goes to it. */
    private PointF finger;
    /** The picture with the slim pushes that are done. */
    private Bitmap slimmed;

    public EditRenderView(Context context) {
        this(context, null);
    }

    public EditRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The surface is ready at once: the callback hears of it on the next main-thread turn. */
    public void setEditRenderPreparedCallback(EditRenderPreparedCallback callback) {
        if (callback == null) return;
        post(() -> {
            callback.onSurfaceChanged(getWidth(), getHeight());
            callback.onRenderPrepared();
        });
    }

    /**
     * Follows the finger for the slim push before the app's touch listener renders; takes the
     * touches while its gestures are on, as the engine's scale view does.
     */
    @Override
    public boolean dispatchTouchEvent(android.view.MotionEvent event) {
        finger = scaleView.mapToImage(new PointF(event.getX(), event.getY()));
        return super.dispatchTouchEvent(event) || scaleView.gestureEnabled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (shown == null || shown.isRecycled()) {
            super.onDraw(canvas);
            return;
        }
        Matrix m = new Matrix();
        m.setRectToRect(new RectF(0, 0, shown.getWidth(), shown.getHeight()),
                new RectF(0, 0, getWidth(), getHeight()),
                scaleView.fill ? Matrix.ScaleToFit.FILL : Matrix.ScaleToFit.CENTER);
        m.postConcat(scaleView.getTouchMatrix());
        drawPaint.setAlpha((int) (255 * imageAlpha));
        canvas.drawBitmap(shown, m, drawPaint);
    }

    public ScaleView getScaleView() {
        return scaleView;
    }

    // ---- parameters ----

    /** Registers an effect of the given engine type and returns its id. */
    public int addParam(int type, int arg) {
        params.add(createParamObject(type, arg));
        types.add(type);
        disabled.add(false);
        changed.add(false);
        return params.size() - 1;
    }

    public int addEffect(int type, int arg) {
        return addParam(type, arg);
    }

    public int createEffect(int type, int arg) {
        return addParam(type, arg);
    }

    public int createParam(int type, int arg) {
        return addParam(type, arg);
    }

    public int[] registerEffects(int[] typeIds) {
        int[] ids = new int[typeIds.length];
        for (int i = 0; i < typeIds.length; i++) {
            ids[i] = addParam(typeIds[i], 0);
        }
        return ids;
    }

    private static ParamBase createParamObject(int type, int arg) {
        switch (type) {
            case 104: return new MuscleParams();
            case 105: return new TallerParam();
            case 107: return new ParamFilter();
            case 108: return new SexyParams();
            case 117:
            case 133: return new SlimParams();
            case 119: return new ParamSticker();
            case 134: return new EnhanceParam();
            case 136: return new ParamBlurAlphaMix();
            case 137: return new FrameParam();
            case 142: return arg == 0 ? new ParamGroupScene() : new AgeParam();
            case 147: return new HairParam();
            default: return new ParamBase();
        }
    }

    public ParamBase getParam(int id) {
        return id >= 0 && id < params.size() ? params.get(id) : null;
    }

    public ParamBase getParamById(int id) {
        return getParam(id);
    }

    /** The id of the first effect of the type; the engine holds every effect, so one asked for is made. */
    public int findId(int type, int arg) {
        int id = types.indexOf(type);
        return id >= 0 ? id : addParam(type, arg);
    }

    public void updateParam(int id) {
        if (id >= 0 && id < changed.size()) {
            changed.set(id, true);
        }
        requestRender();
    }

    public void refreshParam(int id) {
        updateParam(id);
    }

    public void commitParam(int id) {
        updateParam(id);
    }

    public void updateEffectParam(int id) {
        updateParam(id);
    }

    public boolean isParamChanged(int id) {
        return id >= 0 && id < changed.size() && changed.get(id);
    }

    public boolean hasChanges() {
        return changed.contains(true);
    }

    public void selectParam(int id) {
        selected = id;
    }

    public void setEffectDisabled(int id, boolean off) {
        if (id >= 0 && id < disabled.size()) {
            disabled.set(id, off);
            requestRender();
        }
    }

    // ---- image ----

    public void setImage(Bitmap bitmap) {
        source = bitmap;
        slimmed = null;
        if (bitmap != null) {
            scaleView.setTextureSize(bitmap.getWidth(), bitmap.getHeight());
        }
        requestRender();
        post(() -> {
            if (frameSizeCallback != null && source != null) {
                frameSizeCallback.onFrameSizeChanged(source.getWidth(), source.getHeight());
            }
            if (preparedCallback != null) {
                preparedCallback.onRenderPrepared();
            }
        });
    }

    public void setImageBitmap(Bitmap bitmap) {
        setImage(bitmap);
    }

    /** Shows a picture rendered elsewhere in place of this view's own render. */
    public void setRenderedBitmap(Bitmap bitmap) {
        rendered = bitmap;
        show();
    }

    public void setRenderedBitmap(String path) {
        setRenderedBitmap(BitmapFactory.decodeFile(path));
    }

    public Bitmap getSource() {
        return source;
    }

    public int getImageWidth() {
        return source == null ? 0 : source.getWidth();
    }

    public int getImageHeight() {
        return source == null ? 0 : source.getHeight();
    }

    public RectF getImageArea() {
        return scaleView.getImageRect();
    }

    public void setImageAlpha(float alpha) {
        imageAlpha = alpha;
        invalidate();
    }

    public float getImageAlpha() {
        return imageAlpha;
    }

    public void setFaceInfo(FaceInfo faceInfo) {
        this.faceInfo = faceInfo;
    }

    /** The tracker's faces: stickers are laid over the first. */
    public void setFaceInfo(com.cydelor.render.param.ParamFace faceInfo) {
        this.trackedFace = faceInfo;
    }

    public void setNormalizedFaceInfo(com.cydelor.render.param.ParamNormalizedFace faceInfo) {
        this.normalizedFace = faceInfo;
    }

    public com.cydelor.render.sticker.StickerStateManager getStickerStateManager() {
        return stickerStateManager;
    }

    public void setHairTrackInfo(HairTrackInfo info) {
        this.hairTrackInfo = info;
    }

    public void refreshTrackInfo() {
        requestRender();
    }

    // ---- rendering ----

    @Override
    public void requestRender() {
        if (source == null) {
            super.requestRender();
            return;
        }
        Bitmap before = rendered != null ? rendered : source;
        rendered = render(source);
        if (frameSizeCallback != null && (rendered.getWidth() != before.getWidth() || rendered.getHeight() != before.getHeight())) {
            frameSizeCallback.onFrameSizeChanged(rendered.getWidth(), rendered.getHeight());
        }
        show();
    }

    /** Renders again with the current parameters. */
    public void render() {
        requestRender();
    }

    public void renderRequest() {
        requestRender();
    }

    public void refreshRender() {
        requestRender();
    }

    public void show() {
        shown = showOriginal ? source : rendered != null ? rendered : source;
        invalidate();
    }

    /** Applies the enabled warps, then the colour effects, to a copy of the image. */
    protected Bitmap render(Bitmap src) {
        for (int i = 0; i < params.size(); i++) {
            ParamBase p = params.get(i);
            if (disabled.get(i) || !p.enabled) {
                continue;
            }
            if (p instanceof SlimParams) {
                src = slim(src, (SlimParams) p);
            } else if (p instanceof SexyParams) {
                for (float[] brush : ((SexyParams) p).getPoints()) {
                    src = sexy(src, brush);
                }
            } else if (p instanceof TallerParam) {
                for (float[] band : ((TallerParam) p).getAdjustments()) {
                    src = taller(src, band);
                }
            }
        }
        ColorMatrix cm = new ColorMatrix();
        boolean any = false;
        for (int i = 0; i < params.size(); i++) {
            ParamBase p = params.get(i);
            if (disabled.get(i) || !p.enabled) {
                continue;
            }
            ColorMatrix m = colorMatrixOf(p);
            if (m != null) {
                cm.postConcat(m);
                any = true;
            }
        }
        Bitmap out = src;
        if (any) {
            out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            paint.setColorFilter(new ColorMatrixColorFilter(cm));
            new Canvas(out).drawBitmap(src, 0, 0, paint);
        }
        for (int i = 0; i < params.size(); i++) {
            if (!disabled.get(i) && params.get(i) instanceof ParamBlurAlphaMix) {
                out = blurOutsideMask(out, (ParamBlurAlphaMix) params.get(i));
            }
        }
        for (int i = 0; i < params.size(); i++) {
            if (!disabled.get(i) && params.get(i).enabled && params.get(i) instanceof MuscleParams) {
                out = muscle(out, (MuscleParams) params.get(i));
            }
        }
        for (int i = 0; i < params.size(); i++) {
            ParamBase p = params.get(i);
            if (!(p instanceof ParamSticker || p instanceof ParamGroupScene)) continue;
            String path = p instanceof ParamSticker ? ((ParamSticker) p).path : ((ParamGroupScene) p).path;
            if (p instanceof ParamSticker ? ((ParamSticker) p).needReload : ((ParamGroupScene) p).needReload) {
                stickerPictures.remove(path);
            }
            if (!disabled.get(i) && p.enabled) {
                out = sticker(out, path);
            }
        }
        for (int i = 0; i < params.size(); i++) {
            if (!disabled.get(i) && params.get(i).enabled && params.get(i) instanceof FrameParam) {
                out = frame(out, (FrameParam) params.get(i));
            }
        }
        return out;
    }

    /**
     * The slim push: while the finger moves (mode 1) the picture within the radius (of the
     * picture's width) around the finger is taken from the push's point on, fading to none at the
     * radius; on the finger's lift (mode 2) the push is done and the next one starts from it.
     */
    private Bitmap slim(Bitmap src, SlimParams p) {
        Bitmap base = slimmed != null ? slimmed : src;
        if (p.mode == 0 || p.radius <= 0 || finger == null) {
            return base;
        }
        int w = base.getWidth();
        int h = base.getHeight();
        float fx = p.center.x * w;
        float fy = (1 - p.center.y) * h;
        float dx = finger.x - fx;
        float dy = finger.y - fy;
        float r = Math.max(1f, p.radius * w);
        int[] before = new int[w * h];
        base.getPixels(before, 0, w, 0, 0, w, h);
        int[] after = ReshapeEffect.push(before, w, h, finger.x, finger.y, dx, dy, r);
        Bitmap out = Bitmap.createBitmap(after, w, h, Bitmap.Config.ARGB_8888);
        if (p.mode == 2) {
            slimmed = out;
            finger = null;
        }
        return out;
    }

    /**
     * A sexy brush {radius (of the picture's width), strength, u, v (from the bottom)}: the
     * picture within the radius of the point is enlarged around it (shrunk for a negative
     * strength), at the point by 1 / (1 - 2 strength), fading to none at the radius.
     */
    private static Bitmap sexy(Bitmap src, float[] brush) {
        int w = src.getWidth();
        int h = src.getHeight();
        float r = brush[0] * w;
        float cx = brush[2] * w;
        float cy = (1 - brush[3]) * h;
        if (r < 1 || brush[1] == 0) {
            return src;
        }
        int[] before = new int[w * h];
        src.getPixels(before, 0, w, 0, 0, w, h);
        int[] after = before.clone();
        for (int y = Math.max(0, (int) (cy - r)); y < Math.min(h, (int) (cy + r) + 1); y++) {
            for (int x = Math.max(0, (int) (cx - r)); x < Math.min(w, (int) (cx + r) + 1); x++) {
                float d2 = ((x - cx) * (x - cx) + (y - cy) * (y - cy)) / (r * r);
                if (d2 >= 1f) {
                    continue;
                }
                float k = 1f - 2 * brush[1] * (1f - d2);
                int sx = Math.max(0, Math.min(w - 1, Math.round(cx + (x - cx) * k)));
                int sy = Math.max(0, Math.min(h - 1, Math.round(cy + (y - cy) * k)));
                after[y * w + x] = before[sy * w + sx];
            }
        }
        return Bitmap.createBitmap(after, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * A taller band {top, bottom (of the height, from the bottom), amount}: its rows drawn
     * (1 + amount) times as high, the rows below moved down; the picture grows by as much.
     */
    private static Bitmap taller(Bitmap src, float[] band) {
        int w = src.getWidth();
        int h = src.getHeight();
        int y0 = Math.round((1 - band[0]) * h);
        int y1 = Math.round((1 - band[1]) * h);
        int stretched = Math.round((y1 - y0) * (1 + band[2]));
        if (band[2] == 0 || y1 <= y0 || stretched < 1) {
            return src;
        }
        Bitmap out = Bitmap.createBitmap(w, h - (y1 - y0) + stretched, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(src, new android.graphics.Rect(0, 0, w, y0), new android.graphics.Rect(0, 0, w, y0), paint);
        canvas.drawBitmap(src, new android.graphics.Rect(0, y0, w, y1), new android.graphics.Rect(0, y0, w, y0 + stretched), paint);
        canvas.drawBitmap(src, new android.graphics.Rect(0, y1, w, h), new android.graphics.Rect(0, y0 + stretched, w, out.getHeight()), paint);
        return out;
    }

    private final java.util.Map<String, List<Bitmap>> stickerPictures = new java.util.HashMap<>();

    /**
     * A sticker or scene: the PNG pictures in its folder (a file path, or an assets path when
     * relative), in name order, laid over the first tracked face's box, or where no face is
     * tracked in the middle of the picture at half its shorter side. No pictures, nothing drawn.
     */
    private Bitmap sticker(Bitmap src, String path) {
        if (path == null || path.isEmpty() || path.endsWith("-1000.bundle")) {
            return src;
        }
        List<Bitmap> pictures = stickerPictures.get(path);
        if (pictures == null) {
            pictures = new ArrayList<>();
            try {
                String[] names = path.startsWith("/") ? new java.io.File(path).list() : getContext().getAssets().list(path);
                java.util.Arrays.sort(names == null ? new String[0] : names);
                for (String name : names == null ? new String[0] : names) {
                    if (!name.toLowerCase(java.util.Locale.ROOT).endsWith(".png")) continue;
                    try (java.io.InputStream in = path.startsWith("/") ? new java.io.FileInputStream(path + "/" + name)
                            : getContext().getAssets().open(path + "/" + name)) {
                        Bitmap b = BitmapFactory.decodeStream(in);
                        if (b != null) pictures.add(b);
                    }
                }
            } catch (java.io.IOException ignored) {
            }
            stickerPictures.put(path, pictures);
        }
        if (pictures.isEmpty()) {
            return src;
        }
        int w = src.getWidth();
        int h = src.getHeight();
        float[] r = trackedFace == null || trackedFace.faceCount < 1 ? null : trackedFace.rects;
        RectF box = r != null && r.length >= 4 && r[2] > r[0] && r[3] > r[1] ? new RectF(r[0], r[1], r[2], r[3])
                : new RectF(w / 2f - Math.min(w, h) / 4f, h / 2f - Math.min(w, h) / 4f,
                w / 2f + Math.min(w, h) / 4f, h / 2f + Math.min(w, h) / 4f);
        Bitmap out = src.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(out);
        for (Bitmap b : pictures) {
            Matrix m = new Matrix();
            m.setRectToRect(new RectF(0, 0, b.getWidth(), b.getHeight()), box, Matrix.ScaleToFit.CENTER);
            canvas.drawBitmap(b, m, new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        return out;
    }

    /** The frame colours, by the colour frame's value. */
    private static final int[] FRAME_COLORS = {0xffffffff, 0xff000000, 0xff5eccff, 0xff3ed580,
            0xff7d7d7d, 0xffff6c8b, 0xffffc601};

    /**
     * The picture on a square of its longer side, inset a little: mode 0 on the colour of the
     * value, the other modes on a blurred enlargement of the picture.
     */
    private static Bitmap frame(Bitmap src, FrameParam p) {
        int w = src.getWidth();
        int h = src.getHeight();
        int side = Math.max(w, h);
        Bitmap out = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint filter = new Paint(Paint.FILTER_BITMAP_FLAG);
        if (p.mode == 0) {
            canvas.drawColor(FRAME_COLORS[Math.max(0, Math.min(FRAME_COLORS.length - 1, p.value))]);
        } else {
            Bitmap small = Bitmap.createScaledBitmap(src, Math.max(1, w / 16), Math.max(1, h / 16), true);
            float cover = 1f * side / Math.min(w, h);
            float cw = w * cover;
            float ch = h * cover;
            canvas.drawBitmap(small, null, new RectF((side - cw) / 2, (side - ch) / 2,
                    (side + cw) / 2, (side + ch) / 2), filter);
        }
        float fit = 0.9f * side / Math.max(w, h);
        float fw = w * fit;
        float fh = h * fit;
        canvas.drawBitmap(src, null, new RectF((side - fw) / 2, (side - fh) / 2,
                (side + fw) / 2, (side + fh) / 2), filter);
        return out;
    }

    private String musclePath;
    private Bitmap muscleBitmap;

    /**
     * The muscle picture (assets for a relative path) laid on the frame's four corners (normalized,
     * y from the bottom, in the order bottom-left, bottom-right, top-left, top-right), at the
     * strength as opacity.
     */
    private Bitmap muscle(Bitmap src, MuscleParams p) {
        if (p.resPath == null || p.resPath.isEmpty() || p.points == null || p.points.length < 8) {
            return src;
        }
        if (!p.resPath.equals(musclePath)) {
            musclePath = p.resPath;
            try (java.io.InputStream in = p.resPath.startsWith("/")
                    ? new java.io.FileInputStream(p.resPath) : getContext().getAssets().open(p.resPath)) {
                muscleBitmap = BitmapFactory.decodeStream(in);
            } catch (java.io.IOException e) {
                muscleBitmap = null;
            }
        }
        if (muscleBitmap == null) {
            return src;
        }
        int w = src.getWidth();
        int h = src.getHeight();
        float mw = muscleBitmap.getWidth();
        float mh = muscleBitmap.getHeight();
        float[] corners = {0, 0, mw, 0, 0, mh, mw, mh};
        int[] order = {2, 3, 0, 1};
        float[] target = new float[8];
        for (int i = 0; i < 4; i++) {
            target[2 * i] = p.points[2 * order[i]] * w;
            target[2 * i + 1] = (1 - p.points[2 * order[i] + 1]) * h;
        }
        Matrix m = new Matrix();
        if (!m.setPolyToPoly(corners, 0, target, 0, 4)) {
            return src;
        }
        Bitmap out = src.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAlpha((int) (255 * Math.max(0f, Math.min(1f, p.strength))));
        new Canvas(out).drawBitmap(muscleBitmap, m, paint);
        return out;
    }

    /** Blurs the picture where the mask is clear; the mask's opaque part stays sharp. */
    private static Bitmap blurOutsideMask(Bitmap src, ParamBlurAlphaMix p) {
        if (!p.maskEnabled || p.maskBitmap == null || p.maskBitmap.isRecycled()) {
            return src;
        }
        int w = src.getWidth();
        int h = src.getHeight();
        Paint filter = new Paint(Paint.FILTER_BITMAP_FLAG);
        Bitmap small = Bitmap.createScaledBitmap(src, Math.max(1, w / 12), Math.max(1, h / 12), true);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawBitmap(small, null, new RectF(0, 0, w, h), filter);
        Bitmap sharp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas sharpCanvas = new Canvas(sharp);
        sharpCanvas.drawBitmap(p.maskBitmap, null, new RectF(0, 0, w, h), filter);
        Paint in = new Paint(Paint.FILTER_BITMAP_FLAG);
        in.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
        sharpCanvas.drawBitmap(src, 0, 0, in);
        canvas.drawBitmap(sharp, 0, 0, null);
        return out;
    }

    private static ColorMatrix blend(float[] target, float strength) {
        float[] identity = new ColorMatrix().getArray();
        float[] r = new float[20];
        for (int i = 0; i < 20; i++) {
            r[i] = identity[i] + (target[i] - identity[i]) * strength;
        }
        return new ColorMatrix(r);
    }

    private static ColorMatrix tint(int color, float amount) {
        float a = Math.max(0f, Math.min(1f, amount));
        float k = 1f - a;
        return new ColorMatrix(new float[]{
                k, 0, 0, 0, a * ((color >> 16) & 0xff),
                0, k, 0, 0, a * ((color >> 8) & 0xff),
                0, 0, k, 0, a * (color & 0xff),
                0, 0, 0, 1, 0});
    }

    private ColorMatrix colorMatrixOf(ParamBase p) {
        if (p instanceof ParamFilter && ((ParamFilter) p).path != null) {
            // the filter effect given a path reads the filter folder there (its config's colour matrix)
            ParamFilter f = (ParamFilter) p;
            if (!f.path.equals(f.matrixPath)) {
                f.colorMatrix = new com.cydelor.mediabridgelib.bean.Filter(getContext(), f.path).getColorMatrix();
                f.matrixPath = f.path;
            }
            return f.colorMatrix != null ? blend(f.colorMatrix, f.strength) : null;
        }
        if (p instanceof FilterParam) {
            FilterParam f = (FilterParam) p;
            return f.enable && f.colorMatrix != null ? blend(f.colorMatrix, f.strength) : null;
        }
        if (p instanceof EnhanceParam) {
            // The enhance view's types and 0..100 levels: brightness, contrast, colour
            // temperature and saturation are neutral at 50; vignette, shadow and sharpness are
            // not rendered here.
            EnhanceParam e = (EnhanceParam) p;
            float v = (e.level - 50) / 50f;
            ColorMatrix m = new ColorMatrix();
            switch (e.type) {
                case 0: // brightness
                    m.set(new float[]{1, 0, 0, 0, 100 * v, 0, 1, 0, 0, 100 * v,
                            0, 0, 1, 0, 100 * v, 0, 0, 0, 1, 0});
                    return m;
                case 1: { // contrast
                    float c = 1f + v * 0.5f;
                    float t = 128f * (1f - c);
                    m.set(new float[]{c, 0, 0, 0, t, 0, c, 0, 0, t, 0, 0, c, 0, t, 0, 0, 0, 1, 0});
                    return m;
                }
                case 3: // colour temperature: warm or cool
                    m.set(new float[]{1 + v * 0.2f, 0, 0, 0, 0, 0, 1, 0, 0, 0,
                            0, 0, 1 - v * 0.2f, 0, 0, 0, 0, 0, 1, 0});
                    return m;
                case 4: // saturation
                    m.setSaturation(1f + v);
                    return m;
                default:
                    return null;
            }
        }
        if (p instanceof HairParam) {
            HairParam h = (HairParam) p;
            return h.path == null ? null : tint(colorOfPath(h.path), h.alpha * 0.5f);
        }
        if (p instanceof AgeParam) {
            AgeParam a = (AgeParam) p;
            if (a.disabled || a.path == null) {
                return null;
            }
            ColorMatrix m = new ColorMatrix();
            m.setSaturation(1f - 0.6f * a.strength);
            return m;
        }
        return null;
    }

    /** A colour that stands for a resource path (the same path always gives the same colour). */
    private static int colorOfPath(String path) {
        int h = path.hashCode();
        return 0xff000000 | (h & 0xffffff);
    }

    /** Draws the current render scaled into the bitmap. */
    private boolean drawInto(Bitmap out) {
        Bitmap result = rendered != null ? rendered : source;
        if (out == null || result == null || !out.isMutable()) {
            return false;
        }
        Canvas canvas = new Canvas(out);
        Matrix m = new Matrix();
        m.setRectToRect(new RectF(0, 0, result.getWidth(), result.getHeight()),
                new RectF(0, 0, out.getWidth(), out.getHeight()), Matrix.ScaleToFit.FILL);
        canvas.drawBitmap(result, m, new Paint(Paint.FILTER_BITMAP_FLAG));
        return true;
    }

    public void renderToBitmap(Bitmap out, RenderCompleteCallback callback) {
        boolean ok = drawInto(out);
        if (callback != null) {
            callback.onRenderComplete(ok);
        }
    }

    public void renderToBitmap(Bitmap out, RenderCallback callback) {
        boolean ok = drawInto(out);
        if (callback != null) {
            callback.onResult(ok);
        }
    }

    public void saveResult(Bitmap out, RenderCallback callback) {
        renderToBitmap(out, callback);
    }

    public void getResult(Bitmap out, RenderCallback callback) {
        renderToBitmap(out, callback);
    }

    public void captureImage(Bitmap out, RenderCallback callback) {
        renderToBitmap(out, callback);
    }

    public void captureFrame(Bitmap out, RenderCallback callback) {
        renderToBitmap(out, callback);
    }

    public void captureImage(Bitmap out, com.cydelor.render.listener.SaveImageListener listener) {
        boolean ok = drawInto(out);
        if (listener != null) {
            listener.onSaveDone(ok);
        }
    }

    public void saveBitmap(Bitmap out, RenderCallback callback) {
        renderToBitmap(out, callback);
    }

    public void showOriginal(boolean original) {
        showOriginal = original;
        show();
    }

    public void showOriginal(int id, boolean original) {
        showOriginal(original);
    }

    public void setOriginal(boolean original) {
        showOriginal(original);
    }

    public void setShowOriginal(boolean original) {
        showOriginal(original);
    }

    public void setCompareMode(boolean compare) {
        showOriginal(compare);
    }

    public void setCompareMode(int id, boolean compare) {
        showOriginal(compare);
    }

    // ---- lifecycle and threading ----

    public void setRenderPreparedCallback(RenderViewBase.RenderPreparedCallback callback) {
        preparedCallback = callback;
    }

    public void setFrameSizeCallback(FrameSizeCallback callback) {
        frameSizeCallback = callback;
    }

    @Override
    public void pause() {
        super.pause();
        onRenderPause();
    }

    @Override
    public void resume() {
        super.resume();
        onRenderResume();
    }

    public void onViewPause() {
        pause();
    }

    public void onViewResume() {
        resume();
    }

    public void onViewShow() {
        show();
    }

    /** Called by subclasses once their effects are registered. */
    protected void setupRender() {
        requestRender();
    }

    protected void onRenderPause() {
    }

    protected void onRenderResume() {
    }

    /** Drops the effects' changes and shows the image as given. */
    public void reset() {
        for (int i = 0; i < changed.size(); i++) {
            changed.set(i, false);
        }
        rendered = null;
        slimmed = null;
        show();
    }

    public void clearAll() {
        reset();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        params.clear();
        types.clear();
        disabled.clear();
        changed.clear();
        rendered = null;
    }

    // ---- settings the native view takes ----

    public void setDebugMode(boolean debug) {
    }

    public void setSurfaceViewSizeFixed(boolean fixed) {
    }

    public void setRenderScaleType(ScaleType type) {
        scaleView.fill = type == ScaleType.FILL;
        invalidate();
    }

    public void setRenderMode(int mode) {
    }

    public void setMoveFlag(boolean move) {
    }

    public void setIsCanTouch(boolean canTouch) {
        scaleView.setGestureEnabled(canTouch, canTouch);
    }

    public void setTrackPrecisionType(Object precision) {
    }
}
