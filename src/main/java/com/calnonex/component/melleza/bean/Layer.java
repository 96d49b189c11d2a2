/*
 * Holds one layer as read from layout.json and serves it through ILayer's getters, each of which
 * returns its field as it is.
 */
package com.calnonex.component.melleza.bean;

import com.calnonex.component.base.component.static_edit.icellview.IAction;
import com.calnonex.component.base.component.static_edit.icellview.ILayer;
import com.calnonex.component.base.component.static_edit.icellview.IProperty;
import com.calnonex.component.base.component.static_edit.icellview.IRef;
import com.calnonex.component.base.component.static_edit.icellview.ITextInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A layer of a template's layout.json (see ILayer); Gson fills the fields by their json names.
 */
public class Layer implements ILayer {
    /**
     * These fields start non-null (empty strings, array and lists), so they keep those values when
     * the json omits them. text_info, property and thumbnail have no default and can be null.
     */
    public String id = "";
    public String type = "";
    public float[] constraints = new float[0];
    public List<IRef> refs = new ArrayList<>();
    public List<IAction> actions = new ArrayList<>();
    public ITextInfo text_info;
    public IProperty property;
    public String path = "";
    /**
     * applyComposeBean can overwrite both start and duration with the timing it finds in
     * compose.json.
     */
    public long start;
    public long duration;
    /**
     * A layer is replaceable when the json does not say otherwise.
     */
    public boolean replaceable = true;
    public String thumbnail;
    public boolean dotAvailable;
    public int dotColor;

    @Override public String getId() { return id; }
    @Override public String getType() { return type; }
    @Override public float[] getConstraints() { return constraints; }
    @Override public List<IRef> getRefs() { return refs; }
    @Override public List<IAction> getActions() { return actions; }
    @Override public ITextInfo getText_info() { return text_info; }
    @Override public IProperty getProperty() { return property; }
    @Override public String getPath() { return path; }
    @Override public long getStart() { return start; }
    @Override public long getDuration() { return duration; }
    @Override public boolean getReplaceable() { return replaceable; }
    /**
     * Both the flag and a type of exactly "media" are needed. For example, replaceable=true with
     * type "image" gives false. Putting the constant first means a null type gives false instead
     * of a NullPointerException.
     */
    @Override public boolean canReplace() { return replaceable && "media".equals(type); }
    @Override public String getThumbnail() { return thumbnail; }
    @Override public boolean getDotAvailable() { return dotAvailable; }
    @Override public int getDotColor() { return dotColor; }
    /**
     * Reports the same duration field as getDuration.
     */
    @Override public long getVideoDuration() { return duration; }

}
