/*
 * Rebuilds its children from a Layout each time initLayout runs: it clears the cell lists, sizes
 * each picture cell from viewWidth and viewHeight (or the current size when those are unset), and
 * then links the layers that refer to one another. The lists hold state shared with outside code
 * through their getters; dyTextViews is only filled from outside. Taps on FRONT cells go through
 * onCellClicked to the RootViewListener. Pictures come in through loadResToLayer, which the other
 * load and set methods call. release empties the lists and cancels viewScope for good.
 */
package com.calnonex.component.melleza.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.calnonex.component.base.component.static_edit.CellTypeEnum;
import com.calnonex.component.base.component.static_edit.ComposeBean;
import com.calnonex.component.base.component.static_edit.IMelleZaConfig;
import com.calnonex.component.base.component.static_edit.IStaticElement;
import com.calnonex.component.base.component.static_edit.IStoryConfig;
import com.calnonex.component.base.component.static_edit.icellview.ILayer;
import com.calnonex.component.base.component.static_edit.icellview.IRef;
import com.calnonex.component.base.component.text.IAeTextView;
import com.calnonex.component.base.component.text.IDynamicTextView;
import com.calnonex.component.melleza.bean.LayerElement;
import com.calnonex.component.melleza.bean.Layer;
import com.calnonex.component.melleza.bean.Layout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

/**
 * The view of a static template: one StaticModelCellView per picture layer of its layout, placed
 * on the canvas by the layer's constraints (top, right, bottom, left as fractions of the canvas),
 * bottom layer first. A layer that refers to another ("image" ref) is that layer's background and
 * follows it. Tapping a cell reports the layer to the listener.
 */
public class StaticModelRootView extends FrameLayout {
    /** What the template view reports to its component. */
    public interface RootViewListener {
        /**
         * Called by onCellClicked when the tapped layer has no cell or its cell is not filled.
         */
        void clickEmptyCell(String layerId);

        /**
         * Called by onCellClicked when the tapped layer's cell is filled.
         */
        void onMediaLayerClicked(String layerId);
    }

    /**
     * Every picture cell, in layer order; findCellView searches it, and initLayout and release
     * empty it.
     */
    private final List<StaticModelCellView> modelCells = new ArrayList<>();
    /**
     * The FLOAT cells, which are also in modelCells.
     */
    private final List<StaticModelCellView> floatMediaCells = new ArrayList<>();
    /**
     * Text layers that initLayout sets aside instead of building cells for them.
     */
    private final List<ILayer> aeTextLayers = new ArrayList<>();
    private final List<IAeTextView> aeTextViews = new ArrayList<>();
    private final List<IDynamicTextView> dyTextViews = new ArrayList<>();
    /**
     * Main-thread scope; release cancels it together with every coroutine started in it.
     */
    private final CoroutineScope viewScope = CoroutineScopeKt.MainScope();
    /**
     * While null, onCellClicked ignores taps.
     */
    private RootViewListener editUIListener;
    /**
     * Set by onCellClicked to the layer last tapped while editable, or by the setter.
     */
    private String currentElementId;
    private boolean editable = true;
    private boolean needDec;
    /**
     * A value above 0 overrides getWidth() in initLayout; the same rule holds for viewHeight.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Stays 2, because nothing in this class changes it.
     */
    private float layoutVersion = 2f;
    /**
     * generateLayerId reads this layout's layers.
     */
    private Layout layout;

    public StaticModelRootView(Context context) {
        super(context);
    }

    public CoroutineScope getViewScope() { return viewScope; }
    public List<StaticModelCellView> getModelCells() { return modelCells; }
    public List<StaticModelCellView> getFloatMediaCells() { return floatMediaCells; }
    public List<ILayer> getAeTextLayers() { return aeTextLayers; }
    public List<IAeTextView> getAeTextViews() { return aeTextViews; }
    /** The dynamic text views shown over the template (the text component adds them, tagged with their layer id). */
    public List<IDynamicTextView> getDyTextViews() { return dyTextViews; }

    /**
     * The first dynamic text view that is a View tagged with layerId; a null layerId or no match
     * gives null.
     */
    public IDynamicTextView getDyTextView(String layerId) {
        for (IDynamicTextView view : dyTextViews) {
            if (view instanceof View && layerId != null && layerId.equals(((View) view).getTag())) return view;
        }
        return null;
    }
    public String getCurrentElementId() { return currentElementId; }
    public void setCurrentElementId(String id) { currentElementId = id; }
    public float getLayoutVersion() { return layoutVersion; }
    public void setEditable(boolean editable) { this.editable = editable; }
    public boolean isEditable() { return editable; }
    public void setNeedDec(boolean needDec) { this.needDec = needDec; }
    public void setViewWidth(int width) { viewWidth = width; }
    public void setViewHeight(int height) { viewHeight = height; }
    public void setEditUIListener(RootViewListener listener) { editUIListener = listener; }

    /**
     * Builds the cells of the layout's picture layers (media: the user's pictures, image: the
     * template's own), sized and placed by their constraints.
     */
    public void initLayout(Layout layout, ComposeBean bean, IMelleZaConfig config) {
        // The layout is stored before the null check, so a null layout also clears it and
        // generateLayerId then only sees the text views.
        this.layout = layout;
        // Starting empty lets a second initLayout rebuild the cells instead of stacking them on
        // the old ones.
        removeAllViews();
        modelCells.clear();
        floatMediaCells.clear();
        aeTextLayers.clear();
        if (layout == null) return;
        // Color.parseColor throws on a string it can't parse; the catch keeps the previous
        // background.
        if (layout.bg_color != null && !layout.bg_color.isEmpty()) {
            try {
                setBackgroundColor(Color.parseColor(layout.bg_color));
            } catch (IllegalArgumentException ignored) {
            }
        }
        // Before the first layout pass getWidth() is 0, so the width falls back to 1 and every
        // cell becomes 1 px wide; set viewWidth and viewHeight first to avoid that.
        int width = viewWidth > 0 ? viewWidth : Math.max(getWidth(), 1);
        int height = viewHeight > 0 ? viewHeight : Math.max(getHeight(), 1);
        // The config's root path wins over the layout's own.
        String rootPath = config != null ? config.getRootPath() : layout.rootPath;
        for (Layer layer : layout.layers) {
            String type = layer.getType();
            if ("text".equals(type)) {
                aeTextLayers.add(layer);
                continue;
            }
            // Layers of any other type get no cell.
            if (!"media".equals(type) && !"image".equals(type) && !"float".equals(type)) continue;
            // FLOAT is chosen first, then any layer with refs becomes BG (even a media layer),
            // then media becomes FRONT and image becomes STATIC; for example, an "image" layer
            // with one ref is BG and a "media" layer without refs is FRONT.
            CellTypeEnum cellType = "float".equals(type) ? CellTypeEnum.FLOAT
                    : layer.getRefs() != null && !layer.getRefs().isEmpty() ? CellTypeEnum.BG
                    : "media".equals(type) ? CellTypeEnum.FRONT : CellTypeEnum.STATIC;
            StaticModelCellView cell = new StaticModelCellView(getContext(), layer, rootPath, cellType);
            cell.setStaticElement(new LayerElement(layer, rootPath));
            // c holds top, right, bottom and left; for a 1000x800 canvas and {0.1, 0.2, 0.3, 0.25}
            // the cell is 550x480 at left 250 and top 80, and a size that would come out at 0 or
            // less is clamped to 1.
            float[] c = layer.isConstraintsIsEmpty() ? new float[]{0, 0, 0, 0} : layer.getConstraints();
            LayoutParams lp = new LayoutParams(Math.max(1, Math.round(width * (1 - c[1] - c[3]))),
                    Math.max(1, Math.round(height * (1 - c[0] - c[2]))));
            lp.leftMargin = Math.round(width * c[3]);
            lp.topMargin = Math.round(height * c[0]);
            // Children are drawn in the order they are added, so later layers draw over earlier
            // ones.
            addView(cell, lp);
            modelCells.add(cell);
            if (cellType == CellTypeEnum.FLOAT) floatMediaCells.add(cell);
            // Only STATIC cells get their picture now, read from rootPath plus the layer's path;
            // the other types wait for loadResToLayer.
            if (cellType == CellTypeEnum.STATIC && layer.getPath() != null && !layer.getPath().isEmpty()) {
                cell.setP2Bitmap(com.calnonex.component.melleza.BitmapLoader.load(getContext(),
                        new File(rootPath, layer.getPath()).getAbsolutePath()));
            }
            final String id = layer.getId();
            // Only FRONT cells react to taps; BG, STATIC and FLOAT cells get no listener here.
            if (cellType == CellTypeEnum.FRONT) {
                cell.setOnClickListener(v -> onCellClicked(id));
            }
        }
        // a layer that refers to another follows it: the referred layer lists its followers
        for (StaticModelCellView cell : modelCells) {
            List<IRef> refs = cell.getLayer().getRefs();
            if (refs == null) continue;
            for (IRef ref : refs) {
                StaticModelCellView target = findCellView(ref.getId());
                if (target == null) continue;
                // "transition" refs go to the transition lists; a ref of any other type counts as
                // an image follower, which is where findBgCellView looks.
                if ("transition".equals(ref.getType())) {
                    target.getTranslationTypeLayerIds().add(cell.getLayerId());
                    target.getTranslationTypeLayerViews().add(cell);
                } else {
                    target.getImgTypeLayerIds().add(cell.getLayerId());
                    target.getImgTypeLayerViews().add(cell);
                }
            }
        }
    }

    /** Binds the text layers' configurations once they are read (the dynamic text views). */
    public void bindCondition(IStoryConfig storyConfig, Layout layout, ComposeBean bean, List<?> dynamicTexts, boolean canDel) {
        // Only the layout is kept here; a null layout leaves the one from initLayout in place.
        if (layout != null) this.layout = layout;
        postInvalidate();
    }

    private void onCellClicked(String layerId) {
        // Taps that are ignored leave currentElementId unchanged.
        if (!editable || editUIListener == null) return;
        StaticModelCellView cell = findCellView(layerId);
        currentElementId = layerId;
        // A layer that has no cell is reported as empty.
        if (cell != null && cell.isViewFilled()) {
            editUIListener.onMediaLayerClicked(layerId);
        } else {
            editUIListener.clickEmptyCell(layerId);
        }
    }

    /**
     * Linear search in layer order; when ids repeat, the first cell wins.
     */
    public StaticModelCellView findCellView(String layerId) {
        if (layerId == null) return null;
        for (StaticModelCellView cell : modelCells) {
            if (layerId.equals(cell.getLayerId())) return cell;
        }
        return null;
    }

    /**
     * getCellView and the two methods below all just call findCellView.
     */
    public StaticModelCellView getCellView(String layerId) {
        return findCellView(layerId);
    }

    public StaticModelCellView findCellViewByLayerId(String layerId) {
        return findCellView(layerId);
    }

    public StaticModelCellView getCellViewByLayerId(String layerId) {
        return findCellView(layerId);
    }

    /** The background cell that follows the given front layer, or null. */
    public StaticModelCellView findBgCellView(String frontLayerId) {
        // Only image followers are checked, and the first one whose view type is BG is returned;
        // transition followers never count.
        StaticModelCellView front = findCellView(frontLayerId);
        if (front == null) return null;
        for (String id : front.getImgTypeLayerIds()) {
            StaticModelCellView cell = findCellView(id);
            if (cell != null && CellTypeEnum.BG.getViewType().equals(cell.getViewType())) return cell;
        }
        return null;
    }

    /** Puts the picture of path (first: the picture, second: its source) into the layer, then done. */
    public void setResource(String layerId, Pair<String, String> path, Function0<Unit> done) {
        loadResToLayer(layerId, path, done);
    }

    public void loadResToLayer(String layerId, Pair<String, String> path, Function0<Unit> done) {
        StaticModelCellView cell = findCellView(layerId);
        // done still runs for an unknown layer, so a caller waiting on it is not left hanging.
        if (cell == null) {
            if (done != null) done.invoke();
            return;
        }
        IStaticElement element = cell.getStaticElement();
        if (element != null) {
            element.setLocalImageTargetPath(path.getFirst());
            // When no source is given, the target path also serves as the source.
            element.setLocalImageSrcPath(path.getSecond() != null ? path.getSecond() : path.getFirst());
            cell.updateStaticElement(element, done);
        } else {
            // The load here is synchronous, so done runs right after it.
            cell.setP2Bitmap(com.calnonex.component.melleza.BitmapLoader.load(getContext(), path.getFirst()));
            if (done != null) done.invoke();
        }
    }

    public void loadImageToLayer(String layerId, Pair<String, String> path) {
        loadResToLayer(layerId, path, null);
    }

    public void loadImageToLayer(String layerId, String path) {
        loadResToLayer(layerId, new Pair<>(path, path), null);
    }

    /** A new id for a layer added to the template (a text layer), after the ids it has. */
    public String generateLayerId() {
        // The next id is one above the highest numeric id among the layers and text view tags, and
        // ids that are not numbers are skipped: for "1", "3", "bg" and a text tag "5" the result
        // is "6", and with no numeric id it is "1".
        int max = 0;
        if (layout != null) {
            for (Layer layer : layout.layers) {
                try {
                    max = Math.max(max, Integer.parseInt(layer.getId()));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        for (IDynamicTextView view : dyTextViews) {
            if (view instanceof View && ((View) view).getTag() instanceof String) {
                try {
                    max = Math.max(max, Integer.parseInt((String) ((View) view).getTag()));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return String.valueOf(max + 1);
    }

    /**
     * Same as loadImageToLayer(layerId, path).
     */
    public void setImagePath(String layerId, String path) {
        loadResToLayer(layerId, new Pair<>(path, path), null);
    }

    /** Empties the layer's cell, for a new picture. */
    public void resetMediaLayer(String layerId) {
        StaticModelCellView cell = findCellView(layerId);
        // An unknown layer id does nothing.
        if (cell != null) cell.onDelete();
    }

    /** Shows an element prepared off the main thread (its picture written to path). */
    public void applyTemplateElement(IStaticElement element, Pair<String, String> fontFamily, String path) {
        // For an unknown layer the method returns before the element is changed.
        StaticModelCellView cell = findCellView(element.getLayerId());
        if (cell == null) return;
        element.setEngineImgPath(path);
        cell.setEngineImgPath(path);
        cell.updateStaticElement(element, null);
    }

    public void release() {
        // Elements are released before the list is cleared; viewScope stays cancelled, so a later
        // initLayout can rebuild the cells but not the scope.
        for (StaticModelCellView cell : modelCells) cell.releaseElement();
        modelCells.clear();
        floatMediaCells.clear();
        aeTextViews.clear();
        dyTextViews.clear();
        removeAllViews();
        CoroutineScopeKt.cancel(viewScope, null);
    }

    @Override
    public View getChildAt(int index) {
        return super.getChildAt(index);
    }
}
