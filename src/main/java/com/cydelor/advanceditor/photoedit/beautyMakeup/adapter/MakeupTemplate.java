/*
 * Holds one makeup material's folder, name, type and shop urls, and loads its thumbnail from that
 * folder through ResReadUtil only when asked.
 */
package com.cydelor.advanceditor.photoedit.beautyMakeup.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cydelor.advanceditor.editbase.engine.MakeupType;
import com.cydelor.advanceditor.photoedit.util.ResReadUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * A makeup material of one type: its folder (an assets path, or a file path for a downloaded
 * one) holding material_pack.json and thumb.png; shop ones also carry their urls.
 */
public class MakeupTemplate {
    /**
     * Folder path; file names such as thumb.png are appended to it after a slash.
     */
    public final String mRoot;
    private final Context context;
    private final String name;
    private final MakeupType type;
    /**
     * Whether the material is on the device. FacialMakeupBean creates its entries as local, and
     * setLocal can change this later.
     */
    private boolean local;
    private String thumbUrl;
    private String imgUrl;
    private String indexImgUrl;
    private String packageUrl;

    public MakeupTemplate(Context context, String root, String name, MakeupType type, boolean local) {
        this.context = context;
        this.mRoot = root;
        this.name = name;
        this.type = type;
        this.local = local;
    }

    public MakeupType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public Bitmap getThumbnail() {
        // try-with-resources closes the stream once decoding ends. A null stream or a read error
        // gives null, and BitmapFactory also returns null for data it can't decode.
        try (InputStream in = new ResReadUtil(context).open(mRoot + "/thumb.png")) {
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setIndexImgUrl(String indexImgUrl) {
        this.indexImgUrl = indexImgUrl;
    }

    public String getPackageUrl() {
        return packageUrl;
    }

    public void setPackageUrl(String packageUrl) {
        this.packageUrl = packageUrl;
    }
}
